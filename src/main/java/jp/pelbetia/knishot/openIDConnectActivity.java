/*
 * Runs the browser-based Google OpenID Connect sign-in as its own activity and publishes the
 * outcome in static fields that mainActivity polls. When mainActivity starts it with the "main"
 * extra, onCreate opens the browser. The redirect comes back through onNewIntent, and the next
 * onResume copies the code and its split parts into statics, sets the finished and success flags,
 * and returns to mainActivity. Started any other way, it forwards to mainActivity and finishes.
 */
package jp.pelbetia.knishot;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;

import jp.pelbetia.OpenIdConnect;

public class openIDConnectActivity extends Activity
{
  /**
   * Set once a redirect has arrived through onNewIntent.
   */
  private boolean m_isTaskOnNewIntent;
  private boolean m_isTaskBefore;
  /**
   * True only until the first onResume, so the resume right after launch is not mistaken for a
   * cancel.
   */
  private boolean m_isStartOnNewIntent;
  /**
   * These are static so they outlive this activity's finish and mainActivity can read the result
   * afterward.
   */
  private static boolean s_isFinish;
  private static boolean s_isSuccess;
  private static String s_code;
  private static int s_codeSplitNum;
  private static String[] s_codeSplit;
  private static OpenIdConnect s_openIdConnect;
  private static Activity s_self;

  static void clearFlag()
    {
    s_isFinish=false;
    s_isSuccess=false;
    s_code="";
    return;
    }

  @Override
  protected void onCreate(Bundle savedInstanceState)
    {
    s_self=this;
    super.onCreate(savedInstanceState);

    m_isTaskOnNewIntent=false;
    m_isTaskBefore=true;
    m_isStartOnNewIntent=true;
    // s_isFinish is set false only after the browser sign-in starts; on the forward path it stays
    // true.
    s_isFinish=true;
    s_isSuccess=false;
    s_code="";

    // intentの確認します
    boolean runFirstActivity=false;
    Intent intent=this.getIntent();
    if(intent!=null)
      {
      String val=intent.getStringExtra("jp.pelbetia.knishot.openIDConnectActivity");
      if(val!=null)
        {
        // Any value other than "main", a missing extra or a missing intent takes the forward path.
        if(val.equals("main")==false)
          {
          runFirstActivity=true;
          }
        }
      else
        {
        // 1個目のActivityを実行します
        runFirstActivity=true;
        }
      }
    else
      {
      // 1個目のActivityを実行します
      runFirstActivity=true;
      }


    if(runFirstActivity==true)
      {
      // 1個目のActivityを実行します
      m_isTaskBefore=false;
      // MainActivityにIntentをとばします。
          {
          Intent sintent=new Intent();
          sintent.setClassName("jp.pelbetia.knishot","jp.pelbetia.knishot.mainActivity");
          this.startActivity(sintent);
          //ここで終わり
          this.finish();
          }
      }
    else
      {
      // 初回起動の処理
      s_openIdConnect=new OpenIdConnect();
      s_openIdConnect.setOutputPrint(true);

      String clientId="YOUR_CLIENT_ID.apps.googleusercontent.com";
      String redirectUri="https://game.example/google_auth_redirect.html";
      String urlSchemeRedirect="jp.pelbetia.knishot";
      String hostRedirect="openid_connect";
      s_openIdConnect.startOnBrowser(this,OpenIdConnect.SERVICE_GOOGLE,clientId,redirectUri,urlSchemeRedirect,hostRedirect);
      s_isFinish=false;
      }

    return;
    }
  @Override
  public void onStart()
    {
    super.onStart();
    return;
    }
  @Override
  public void onDestroy()
    {
    super.onDestroy();
    // Clearing these statics keeps cancel() from finishing an activity that is already gone.
    s_openIdConnect=null;
    s_self=null;
    return;
    }
  @Override
  public void onPause()
    {
    super.onPause();
    return;
    }
  @Override
  public void onResume()
    {
    super.onResume();
    if(m_isTaskOnNewIntent==true)
      {
      if(s_openIdConnect!=null)
        {
        s_isFinish=true;
        s_code=s_openIdConnect.getCode();
        s_codeSplitNum=s_openIdConnect.getCodeSplitNum();
        // The array is sized from getCodeSplitNum, and getCodeSplit returns "" for any index at or
        // past that count.
        s_codeSplit=new String[s_codeSplitNum];
        for(int i=0;i<s_codeSplitNum;i++)
          {
          s_codeSplit[i]=s_openIdConnect.getCodeSplit(i);
          }
        if(s_openIdConnect.getResult()==OpenIdConnect.RESULT_SUCCESS)
          {
          s_isSuccess=true;
          }
        else
          {
          s_isSuccess=false;
          }
        }
      //mainActivityにIntentをとばします。
        {
        Intent sintent=new Intent();
        sintent.setClassName("jp.pelbetia.knishot","jp.pelbetia.knishot.mainActivity");
        this.startActivity(sintent);
        //activityを終わらせます。
        this.finish();
        }
      }
    else
      {
      // This is a later resume with no redirect, for example after the user backs out of the
      // browser, so cancel records a failed result and finishes.
      if(m_isTaskBefore && !m_isStartOnNewIntent)
        {
        // 戻るボタン押下などでキャンセル
        cancel();
        }
      if(m_isStartOnNewIntent)
        {
        m_isStartOnNewIntent=false;
        }
      }
    return;
    }

  @Override
  protected void onNewIntent(Intent intent)
    {
    super.onNewIntent(intent);
    // OpenIdConnect.onNewIntent()でトークンを取得できたかを判定する。
    s_openIdConnect.onNewIntent(intent);
    if(s_openIdConnect.getResult()!=OpenIdConnect.RESULT_SUCCESS)
      {
      // エラー
      }
    m_isTaskOnNewIntent=true;
    return;
    }

  @Override
  public void onWindowFocusChanged(boolean hasFocus)
    {
    super.onWindowFocusChanged(hasFocus);
    return;
    }
  @Override
  public boolean onTouchEvent(MotionEvent event)
    {
    return super.onTouchEvent(event);
    }

  @Override
  protected void onActivityResult(int requestCode,int resultCode,Intent data)
    {
    super.onActivityResult(requestCode,resultCode,data);
    return;
    }

  public static boolean isFinish()
    {
    return s_isFinish;
    }
  public static boolean isSuccess()
    {
    return s_isSuccess;
    }
  public static String getCode()
    {
    return s_code;
    }
  public static int getCodeSplitNum()
    {
    return s_codeSplitNum;
    }
  public static String getCodeSplit(int no)
    {
    // Any index at or above the stored count returns an empty string.
    if(no>=s_codeSplitNum)
      {
      return "";
      }
    return s_codeSplit[no];
    }
  public static void cancel()
    {
    s_isFinish=true;
    s_isSuccess=false;
    s_code="";
    // The activity is finished only while a sign-in object and a live activity both exist;
    // otherwise this only records a cancelled, failed result.
    if(s_openIdConnect!=null && s_self!=null)
      {
      s_self.finish();
      }
    return;
    }

}
