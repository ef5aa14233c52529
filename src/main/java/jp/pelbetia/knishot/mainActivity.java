/*
 * Hosts the game on top of YukiNativeActivity. onCreate gathers system services, screen size,
 * version data, sound, billing and attribution tracking into mostly static fields. The many small
 * private methods then pass calls through to the shared AndroidSystem, BillingSystemV3 and
 * YukiSound objects, or to the sign-in activity's static state, and turn boolean results into 1 or
 * 0. The lifecycle methods keep the headset receiver registered only between onResume and onPause,
 * forward pause and resume to the tracker, and release billing in onDestroy.
 */
package jp.pelbetia.knishot;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Debug;
import android.os.Looper;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.LogLevel;

import jp.co.eeline.eeafsdk.EeafSdkMain;
import jp.pelbetia.OpenIdConnect;
import jp.pelbetia.YukiSound;
import jp.pelbetia.billingv3.BillingSystemV3;
import jp.dravefen.YukiNativeActivity;

public class mainActivity extends YukiNativeActivity
{
  /**
   * The body is empty, so every message built at a printmh call site is thrown away.
   */
  private void printmh(String str)
    {
    }

  public static native void setJClass(String str);
  public static native void setAssetManager(AssetManager assetMgr);
  public static native void setDataPath(String filePath);
  /**
   * This is set to the new activity in onCreate and cleared in finish(). The helper methods and
   * the conversion thread use it, so after finish() they see null.
   */
  private static Activity m_activity=null;
  private static int s_versionCode;
  /**
   * Holds the major, minor and patch numbers parsed from versionName in onCreate, which
   * systemGetVersionName joins back with dots.
   */
  private static int[] s_version=new int[3];
  private static int m_screenWidth;
  private static int m_screenHeight;
  /**
   * This is built when the class loads and rebuilt in onCreate only if it is null. m_billing,
   * unlike m_system, is set to null in onDestroy, so the null check recreates it when a new
   * instance starts in the same process.
   */
  private static AndroidSystem m_system=new AndroidSystem();
  public static BillingSystemV3 m_billing=new BillingSystemV3();
  private static ConnectivityManager s_cm;
  private static String m_local;
  private IntentFilter m_oHeadsetIF=null;
  private BroadcastReceiver m_oHeadsetBR=null;
  /**
   * This tracks whether the headset receiver is currently registered, so onPause unregisters it
   * only once per resume.
   */
  private boolean m_isHeadsetRegistered=false;
  /**
   * True while the last headset-plug broadcast reported a state above 0; every onCreate resets it
   * to false.
   */
  public boolean m_blHeadset=false;
  private static ClipboardManager m_clipboardManager;
  private static YukiSound m_yukiSound;
  private static AudioManager m_audioManager;
  private static KeyguardManager m_keyguardManager;
  private static OpenIdConnect m_openIdConnect=null;


  @Override
  protected void onCreate(Bundle savedInstanceState)
    {
    printmh("mainActivity::onCreate");
    //ステータスバーとタイトルバーを消す
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    // The title feature is requested before super.onCreate because window features must be
    // requested before any content is added, which the base activity's onCreate may do.
    this.requestWindowFeature(Window.FEATURE_NO_TITLE);

    super.onCreate(savedInstanceState);


    m_activity=this;
    if(m_system==null)
      {
      m_system=new AndroidSystem();
      }
    if(m_billing==null)
      {
      m_billing=new BillingSystemV3();
      }
    // Kept for isNetworkEnable, which onResume uses to decide whether to send the active-user
    // ping.
    s_cm=(ConnectivityManager)getSystemService(Activity.CONNECTIVITY_SERVICE);
    WindowManager wm=(WindowManager)getSystemService(Context.WINDOW_SERVICE);
    Display disp=wm.getDefaultDisplay();
    // This reads the default display size once, at creation time.
    m_screenWidth=disp.getWidth();
    m_screenHeight=disp.getHeight();
    m_oHeadsetIF=null;
    m_oHeadsetBR=null;
    m_blHeadset=false;

    m_audioManager=(AudioManager)getSystemService(Context.AUDIO_SERVICE);
    m_keyguardManager=(KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);
    m_clipboardManager=(ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);

    //ヘッドセットboolの取得
    m_oHeadsetIF=new IntentFilter(Intent.ACTION_HEADSET_PLUG);
    // Each ACTION_HEADSET_PLUG broadcast carries an int extra "state". Any value above 0 sets
    // m_blHeadset, while 0 or a missing extra clears it. The receiver only gets broadcasts between
    // onResume and onPause.
    m_oHeadsetBR=new BroadcastReceiver()
      {
      @Override
      public void onReceive(Context context,Intent intent)
        {
        m_blHeadset=false;
        if(intent.getIntExtra("state",0)>0)
          {
          m_blHeadset=true;
          }
        }
      };

    PackageManager packageManager=this.getPackageManager();
    // This default is kept when getPackageInfo throws, because the catch below is empty.
    String versionName="0.0.0";
    String pname=this.getPackageName();
    try
      {
      PackageInfo packageInfo=packageManager.getPackageInfo(pname,PackageManager.GET_ACTIVITIES);
      versionName=packageInfo.versionName;
      }
    catch(Exception e)
      {
      }
    // The first three dot-separated parts must each parse as an integer, so "1.4.2" gives {1,4,2}.
    // A name with fewer parts or a non-numeric part throws out of onCreate.
    String[] vstr=versionName.split("\\.",0);
    s_version[0]=Integer.valueOf(vstr[0]);
    s_version[1]=Integer.valueOf(vstr[1]);
    s_version[2]=Integer.valueOf(vstr[2]);
    this.printmh("version "+s_version[0]+"."+s_version[1]+"."+s_version[2]);

    // Stays 0 if the lookup below throws.
    s_versionCode=0;
    packageManager=this.getPackageManager();
    try
      {
      PackageInfo packageInfo=packageManager.getPackageInfo(this.getPackageName(),PackageManager.GET_ACTIVITIES);
      s_versionCode=packageInfo.versionCode;
      }
    catch(Exception e)
      {
      }
    this.printmh("versionCode "+s_versionCode);

    // YukiSound reads from the app's assets, and the YukiSound_* methods at the end delegate to
    // this instance.
    m_yukiSound=new YukiSound(this.getResources().getAssets());

    // This must come after the null check above, because onDestroy sets the static m_billing to
    // null.
    m_billing.init(this);

    // Any exception from the attribution SDK calls is logged through printmh and swallowed, so
    // onCreate still completes.
    try
      {
      EeafSdkMain.adInit(this);
      EeafSdkMain.sendConversion(this, "0", "");

      //adjust
      String appToken="YOUR_ADJUST_APP_TOKEN";
      // sandbox.getSandBoxFlag() picks the environment: true keeps "sandbox", and false switches
      // to "production".
      String environment="sandbox";
      if(!sandbox.getSandBoxFlag())
        {
        environment="production";
        }
      AdjustConfig config=new AdjustConfig(this,appToken,environment);
      // LogLevel.ASSERT limits the SDK's own log output to the assert level.
      config.setLogLevel(LogLevel.ASSERT);
      Adjust.onCreate(config);
      }
    catch(Exception e)
      {
      this.printmh("onCreate Exception "+e);
      }

    return;
  }

  @Override
  public void onDestroy()
    {
    System.out.println("Yuki onDestroy");
    m_oHeadsetIF=null;
    m_oHeadsetBR=null;
    // Releases billing and sets the static to null so the next onCreate builds a fresh
    // BillingSystemV3. The purchase* helpers and onActivityResult must not run between this point
    // and that next onCreate.
    if(m_billing!=null)
      {
      m_billing.onDestroy();
      m_billing=null;
      }
    super.onDestroy();
    return;
    }
  @Override
  public void onPause()
    {
    System.out.println("Yuki onPause");
    super.onPause();
    try
      {
      // Paired with Adjust.onResume in onResume.
      Adjust.onPause();
      }
    catch(Exception e)
      {
      this.printmh("onPause Exception "+e);
      }
    // The flag guards this call because unregistering a receiver that is not registered throws
    // IllegalArgumentException.
    if(m_isHeadsetRegistered)
      {
      unregisterReceiver(m_oHeadsetBR);
      m_isHeadsetRegistered=false;
      }
    return;
    }
  @Override
  public void onResume()
    {
    System.out.println("Yuki onResume");
    // One try covers the whole body. If sendActiveUser or the tracker throws, the headset receiver
    // is not registered for this resume.
    try
      {
      super.onResume();

      if(this.isNetworkEnable())
        {
        this.printmh("onResume eeaf sendActiveUser");
        //通信可能な時だけ呼ぶ
        EeafSdkMain.sendActiveUser(this);
        }

      Adjust.onResume();

      // Both are null only if onCreate did not build them or onDestroy has already run.
      if(m_oHeadsetBR!=null && m_oHeadsetIF!=null)
        {
        registerReceiver(m_oHeadsetBR,m_oHeadsetIF);
        m_isHeadsetRegistered=true;
        }
      }
    catch(Exception e)
      {
      this.printmh("onResume Exception "+e);
      }
    return;
    }
  @Override
  public void onWindowFocusChanged(boolean hasFocus)
    {
    super.onWindowFocusChanged(hasFocus);
    return;
    }
  protected void onNewIntent(Intent intent)
    {
    printmh("onNewIntent");
    super.onNewIntent(intent);
    printmh("onNewIntent2");
    return;
    }

  /**
   * Clears the static activity handle before finishing. endApplication calls super.finish()
   * directly and leaves m_activity set.
   */
  public void finish()
    {
    m_activity=null;
    super.finish();
    return;
    }
  private void endApplication()
    {
    super.finish();
    return;
    }

  /**
   * Both branches go to the base class. A back-key press never reaches this method, because
   * dispatchKeyEvent consumes it first.
   */
  public boolean onKeyDown(int a_oKeyCode,KeyEvent a_oEvent)
    {
    switch(a_oKeyCode)
      {
      case KeyEvent.KEYCODE_BACK:
        return super.onKeyDown(a_oKeyCode,a_oEvent);
        }
    return super.onKeyDown(a_oKeyCode,a_oEvent);
    }

  private static final int DIALOG_EXIT_CONFIRM=0;
  private static final int DIALOG_LOCALE=1;

  private void dispLocaleDialog(String a_local)
    {
    return;
    }


  /**
   * Results go to billing before the base activity, so the purchase flow sees the returned result.
   */
  protected void onActivityResult(int requestCode,int resultCode,Intent data)
    {
    printmh("onActivityResult requestCode "+requestCode+" resultCode "+resultCode);
    m_billing.onActivityResult(requestCode,resultCode,data);
    super.onActivityResult(requestCode,resultCode,data);
    return;
    }

  /**
   * Returning true consumes every back-key ACTION_DOWN, so the system back action never runs.
   * ACTION_UP events and all other keys go to the base class.
   */
  public boolean dispatchKeyEvent(KeyEvent e)
    {
    if(e.getAction()==KeyEvent.ACTION_DOWN)
      {
      switch(e.getKeyCode())
        {
        case KeyEvent.KEYCODE_BACK:
          return true;
        }
      }
    return super.dispatchKeyEvent(e);
    }

  //ヒープ使用量の計算（結果は使用していない）
  private void checkHeap()
    {
    long nativeSize=Debug.getNativeHeapFreeSize();
    long nativeAlloc=Debug.getNativeHeapAllocatedSize();
    long javaTotalSize=Runtime.getRuntime().totalMemory();
    long javaFreeSize=Runtime.getRuntime().freeMemory();

    // Used Java heap (total minus free) plus allocated native heap. For example, 64 MB total, 20
    // MB free and 30 MB native gives 74 MB.
    javaTotalSize-=javaFreeSize;
    javaTotalSize+=nativeAlloc;

    return;
    }

  private void setSendConversion(final int price)
    {
    // The conversion report and the revenue event run on a new thread. Looper.prepare gives that
    // thread a message queue, and Looper.loop then blocks until the looper is quit, which nothing
    // here does, so each call leaves one thread running.
    Thread th=new Thread(new Runnable()
    {
      public void run()
        {
        Looper.getMainLooper();
        Looper.prepare();
        printmh("setSendConversion "+price);
        try
          {
          EeafSdkMain.sendConversion(m_activity,"3","",price);
          AdjustEvent adjustEvent=new AdjustEvent("YOUR_ADJUST_EVENT_TOKEN");
          // The int price is recorded as revenue in JPY, so 480 becomes 480.0 JPY.
          adjustEvent.setRevenue(price,"JPY");
          Adjust.trackEvent(adjustEvent);
          }
        catch(Exception e)
          {
          printmh("setSendConversion Exception "+e);
          }
        Looper.loop();
        }
    });
    th.start();
    return;
    }

  //Keyguardの表示状態を返す
  private int getKeyGuard()
    {
    // Returns 1 while the keyguard restricts input and 0 otherwise.
    return m_keyguardManager.inKeyguardRestrictedInputMode() ? 1 : 0;
    }

  //ブラウザ起動
  private void browserDisplay(String str)
    {
    printmh("browserDisplay call");
    m_system.browserDisplay(m_activity,str);
    return;
    }
  //OpenIdConnect
  private void openIDConnectStart()
    {
    // Resetting the flags first means a poll made before the sign-in activity's onCreate reads
    // "not finished".
    openIDConnectActivity.clearFlag();

    printmh("openIDConnectStart");
    // The switch is posted to the UI thread, so this method returns before the sign-in activity
    // exists.
    m_activity.runOnUiThread(new Runnable()
    {
      public void run()
        {
        //OpenIdConnectActivityに切り替える
        Intent intent=new Intent();
        intent.setClassName("jp.pelbetia.knishot","jp.pelbetia.knishot.openIDConnectActivity");
        // The "main" extra tells openIDConnectActivity to start the sign-in instead of bouncing
        // straight back here.
        intent.putExtra("jp.pelbetia.knishot.openIDConnectActivity","main");
        m_activity.startActivity(intent);
        }
    });
    return;
    }
  private int openIDConnectIsFinish()
    {
    return openIDConnectActivity.isFinish() ? 1 : 0;
    }
  private int openIDConnectIsSuccess()
    {
    return openIDConnectActivity.isSuccess() ? 1 : 0;
    }
  private String openIDConnectGetCode()
    {
    return openIDConnectActivity.getCode();
    }
  private int openIDConnectGetCodeSplitNum()
    {
    return openIDConnectActivity.getCodeSplitNum();
    }
  /**
   * An index at or above the split count returns an empty string.
   */
  private String openIDConnectGetCodeSplit(int no)
    {
    return openIDConnectActivity.getCodeSplit(no);
    }
  private void openIDConnectCancel()
    {
    openIDConnectActivity.cancel();
    return;
    }
  //Mailer
  private void mailerStart()
    {
    printmh("mailerStart call");
    m_system.mailerStart(m_activity);
    return;
    }
  private void mailerResetSetting()
    {
    m_system.mailerResetSetting();
    return;
    }
  private void mailerSetTitle(String str)
    {
    m_system.mailerSetTitle(str);
    return;
    }
  private void mailerSetAddress(String str)
    {
    m_system.mailerSetAddress(str);
    return;
    }
  private void mailerSetBodyStr(String str,int cnt)
    {
    m_system.mailerSetBodyStr(str,cnt);
    return;
    }

  //InputText
  private void inputTextStart()
    {
    printmh("inputTextStart call");
    m_system.inputText(m_activity);
    return;
    }
  private void inputTextSetMaxLength(int val)
    {
    m_system.inputTextSetMaxLength(val);
    return;
    }
  private void inputTextSetTitle(String str)
    {
    m_system.inputTextSetTitle(str);
    return;
    }
  private void inputTextSetCancelString(String str)
    {
    m_system.inputTextSetCancelString(str);
    return;
    }
  private void inputTextSetOKString(String str)
    {
    m_system.inputTextSetOKString(str);
    return;
    }
  private void inputTextSetDefaultStr(String str)
    {
    m_system.inputTextSetDefaultStr(str);
    return;
    }
  private String inputTextGetString()
    {
    return m_system.inputTextGetString();
    }
  private int inputTextIsFinish()
    {
    return m_system.inputTextIsFinish();
    }
  private int inputTextIsOk()
    {
    return m_system.inputTextIsOk();
    }

  //Purchase
  private void purchaseInit()
    {
    //onCreate()でBillingSystemV3のinit()を呼んでいるのでここでは何もしない
    return;
    }
  private void purchaseRelease()
    {
    m_billing.release();
    return;
    }
  /**
   * Each boolean from BillingSystemV3 is mapped to 1 for true and 0 for false.
   */
  private int purchaseIsEnable()
    {
    return m_billing.purchaseIsEnable() ? 1 : 0;
    }
  private void purchaseTest()
    {
    return;
    }
  private void purchaseStart(String sku)
    {
    m_billing.purchaseStart(sku);
    return;
    }
  private int purchaseIsFinish()
    {
    return m_billing.purchaseIsFinish() ? 1 : 0;
    }
  private int purchaseIsValidTransactionData()
    {
    return m_billing.purchaseIsValidTransactionData() ? 1 : 0;
    }
  private String purchaseGetTransactionData(int index)
    {
    return m_billing.purchaseGetTransactionData(index);
    }
  private String purchaseGetTransactionDataDebug(int index)
    {
    return m_billing.purchaseGetTransactionDataDebug(index);
    }
  private String purchaseGetProductID()
    {
    return m_billing.purchaseGetProductID();
    }
  private void purchaseTransactionFinishProc()
    {
    m_billing.purchaseTransactionFinishProc();
    return;
    }
  private void purchaseInquiryTransaction()
    {
    m_billing.purchaseInquiryTransaction();
    return;
    }
  private void purchaseInquiryTransactionFirstFinishProc()
    {
    m_billing.purchaseInquiryTransactionFirstFinishProc();
    return;
    }
  private int purchaseIsFinishTransaction()
    {
    return m_billing.purchaseIsFinishTransaction() ? 1 : 0;
    }
  private int purchaseIsFinishTransactionFinishProc()
    {
    return m_billing.purchaseIsFinishTransactionFinishProc() ? 1 : 0;
    }


  private void goStore()
    {
    // The app's own package name is passed, so the store opens this app's page.
    m_system.goStore(m_activity,"jp.pelbetia.knishot");
    return;
    }

  private void copyToClipboard(String str)
    {
    m_system.copyToClipboard(m_clipboardManager,str);
    return;
    }

  //システム系
  //マナーモードか
  private int systemIsMannerMode()
    {
    return m_system.systemIsMannerMode(m_audioManager) ? 1 : 0;
    }


  //OSバージョン
  private String systemGetOsVersion()
    {
    return m_system.systemGetOsVersion();
    }

  //モデル名
  private String systemGetModelName()
    {
    return m_system.systemGetModelName();
    }

  //ファイルの使用可能サイズ
  private long systemGetFileFreeSpace()
    {
    return m_system.systemGetFileFreeSpace();
    }

  private String systemGetVersionName()
    {
    // For example, {1,4,2} gives "1.4.2".
    return String.format("%d.%d.%d",s_version[0],s_version[1],s_version[2]);
    }

  private int systemGetVersionCode()
    {
    return s_versionCode;
    }

  /**
   * If a launch intent exists for the named package, this opens its custom-scheme link; otherwise
   * it opens the web page. gameId and backScheme are inserted as given in either URL.
   */
  private void lobiGotoOfficialPage(String gameId,String backScheme)
    {
    boolean existsNakamap=false;
    String url="";
    Intent intent=m_activity.getPackageManager().getLaunchIntentForPackage("com.kayac.nakamap");
    if(intent!=null)
      {
      existsNakamap=true;
      }
    if(existsNakamap==false)
      {
      url=String.format("https://web.lobi.co/special/community-lp/%s?backScheme=%s",gameId,backScheme);
      }
    else
      {
      url=String.format("lobi://game_community?gameId=%s&backScheme=%s",gameId,backScheme);
      }

    m_system.browserDisplay(m_activity,url);
    return;
    }

  private boolean isNetworkEnable()
    {
    NetworkInfo nw=s_cm.getActiveNetworkInfo();
    // No active network counts as disabled, the same as a network that is present but not
    // connected.
    return nw!=null && nw.isConnected();
    }

  private int YukiSound_load(String fileName)
    {
    return m_yukiSound.load(fileName);
    }
  private void YukiSound_play(int handle,float volume)
    {
    m_yukiSound.play(handle,volume);
    return;
    }
  private void YukiSound_stop(int handle)
    {
    m_yukiSound.stop(handle);
    return;
    }
  private void YukiSound_releaseAll()
    {
    m_yukiSound.releaseAll();
    return;
    }
}
