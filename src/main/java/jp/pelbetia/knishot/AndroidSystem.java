/*
 * Collects the Android calls the engine needs: opening a URL or a store page, writing the
 * clipboard, composing a mail, asking for a line of text, and reading device facts. Mail and text
 * input work in two steps: setters fill fields, then mailerStart or inputText uses them, and the
 * settings persist between uses until overwritten or reset. inputText returns at once; its result
 * is published through volatile fields that the caller polls with inputTextIsFinish, then reads
 * with inputTextIsOk and inputTextGetString.
 */
package jp.pelbetia.knishot;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.InputFilter;
import android.widget.EditText;

import java.util.TreeMap;

/**
 * Android-side services for the engine: browser, store page, clipboard, mail, text input and
 * system facts. mainActivity keeps one instance and reports booleans as int 1/0.
 */
public class AndroidSystem
{
  private String m_mailTitle="";
  private String m_mailAddress="";
  // Body pieces by number, joined in order of their numbers.
  private TreeMap<Integer,String> m_mailBody=new TreeMap<Integer,String>();

  private int m_inputMaxLength=0;
  private String m_inputTitle="";
  private String m_inputOKString="OK";
  private String m_inputCancelString="Cancel";
  private String m_inputDefaultStr="";
  private volatile String m_inputString="";
  private volatile int m_inputIsFinish=0;
  private volatile int m_inputIsOk=0;

  //ブラウザ起動
  public void browserDisplay(Activity activity,String url)
    {
    // If no installed app handles the URI, the exception from startActivity reaches the caller.
    activity.startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(url)));
    return;
    }

  //ストアページ
  public void goStore(Activity activity,String packageName)
    {
    browserDisplay(activity,"market://details?id="+packageName);
    return;
    }

  public void copyToClipboard(ClipboardManager clipboardManager,String str)
    {
    // "text" is only the clip's label; the copied content is str.
    clipboardManager.setPrimaryClip(ClipData.newPlainText("text",str));
    return;
    }

  //Mailer
  public void mailerResetSetting()
    {
    m_mailTitle="";
    m_mailAddress="";
    m_mailBody.clear();
    return;
    }
  public void mailerSetTitle(String str)
    {
    m_mailTitle=str;
    return;
    }
  public void mailerSetAddress(String str)
    {
    m_mailAddress=str;
    return;
    }
  public void mailerSetBodyStr(String str,int cnt)
    {
    // A second put with the same number replaces the earlier piece rather than adding to it.
    m_mailBody.put(cnt,str);
    return;
    }
  public void mailerStart(Activity activity)
    {
    StringBuilder body=new StringBuilder();
    // TreeMap iterates in ascending key order, so pieces put as ("second",1) and then ("first ",0)
    // join to "first second".
    for(String piece : m_mailBody.values())
      {
      body.append(piece);
      }
    // With the address unset or reset, the URI is just "mailto:".
    Intent intent=new Intent(Intent.ACTION_SENDTO,Uri.parse("mailto:"+m_mailAddress));
    intent.putExtra(Intent.EXTRA_SUBJECT,m_mailTitle);
    intent.putExtra(Intent.EXTRA_TEXT,body.toString());
    activity.startActivity(intent);
    return;
    }

  //InputText
  public void inputTextSetMaxLength(int val)
    {
    m_inputMaxLength=val;
    return;
    }
  public void inputTextSetTitle(String str)
    {
    m_inputTitle=str;
    return;
    }
  public void inputTextSetOKString(String str)
    {
    m_inputOKString=str;
    return;
    }
  public void inputTextSetCancelString(String str)
    {
    m_inputCancelString=str;
    return;
    }
  public void inputTextSetDefaultStr(String str)
    {
    m_inputDefaultStr=str;
    return;
    }
  public String inputTextGetString()
    {
    return m_inputString;
    }
  public int inputTextIsFinish()
    {
    return m_inputIsFinish;
    }
  public int inputTextIsOk()
    {
    return m_inputIsOk;
    }
  /**
   * Shows the dialog on the UI thread. Finish stays 0 until OK, Cancel or a dismissal closes it.
   */
  public void inputText(final Activity activity)
    {
    // Reset before the dialog is posted, so a poll right after this call sees 0 even though the
    // dialog has not appeared yet.
    m_inputIsFinish=0;
    m_inputIsOk=0;
    activity.runOnUiThread(new Runnable()
    {
      public void run()
        {
        final EditText edit=new EditText(activity);
        // 0 or a negative value means no limit. With 8, both typed text and the default text are
        // cut, so "Knight of the round" becomes "Knight o".
        if(m_inputMaxLength>0)
          {
          edit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(m_inputMaxLength)});
          }
        // The default text is set after the filter, so it is held to the same length limit.
        edit.setText(m_inputDefaultStr);
        new AlertDialog.Builder(activity)
          .setTitle(m_inputTitle)
          .setView(edit)
          .setPositiveButton(m_inputOKString,new DialogInterface.OnClickListener()
            {
            public void onClick(DialogInterface dialog,int which)
              {
              // The string changes only on OK, so after a Cancel it still holds the previous
              // result.
              m_inputString=edit.getText().toString();
              // Ok is written before finish, so a poller that sees finish=1 already reads the
              // final ok value.
              m_inputIsOk=1;
              m_inputIsFinish=1;
              }
            })
          .setNegativeButton(m_inputCancelString,null)
          .setOnDismissListener(new DialogInterface.OnDismissListener()
            {
            public void onDismiss(DialogInterface dialog)
              {
              // Runs after the OK handler too; any other close counts as Cancel.
              m_inputIsFinish=1;
              }
            })
          .show();
        }
    });
    return;
    }

  //システム系
  public boolean systemIsMannerMode(AudioManager audioManager)
    {
    // Vibrate and silent both count as manner mode; only normal returns false.
    return audioManager.getRingerMode()!=AudioManager.RINGER_MODE_NORMAL;
    }
  public String systemGetOsVersion()
    {
    return Build.VERSION.RELEASE;
    }
  public String systemGetModelName()
    {
    return Build.MODEL;
    }
  //アプリのデータ領域の空き容量
  public long systemGetFileFreeSpace()
    {
    // Bytes usable by this app on the data partition, which can be fewer than the partition's free
    // bytes.
    return Environment.getDataDirectory().getUsableSpace();
    }
}
