/*
 * Runs in-app purchases through the Play Store billing v3 service that init binds. The connection
 * callback stores the service and sets the enabled flag. purchaseStart launches the buy screen,
 * and its result comes back through onActivityResult; inquiry and consumption run on new threads.
 * Each operation signals completion only through a volatile flag that callers poll. All of them
 * write the same response code, purchase JSON and signature, so the transaction data is whatever
 * the last writer left, and it should be read only after the matching flag turns true.
 */
package jp.pelbetia.billingv3;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Purchases of in-app items over the Play Store's in-app billing v3 service. The current
 * transaction is the last bought item, or the first owned one an inquiry found.
 */
public class BillingSystemV3
{
  /**
   * Version passed to every service call and checked in isBillingSupported.
   */
  private static final int API_VERSION=3;
  private static final String ITEM_TYPE_INAPP="inapp";
  private static final int REQUEST_CODE_PURCHASE=10001;
  /**
   * These are the billing service's response codes. They differ from Activity.RESULT_OK (-1),
   * which onActivityResult also checks.
   */
  private static final int RESULT_OK=0;
  /**
   * Used as the default whenever a bundle or intent carries no response code, so a missing code
   * never reads as success.
   */
  private static final int RESULT_ERROR=6;

  private Activity m_activity=null;
  /**
   * Volatile because the connection callbacks write it on the main thread and the worker threads
   * read it.
   */
  private volatile IInAppBillingService m_service=null;
  private ServiceConnection m_connection=null;
  private volatile boolean m_isEnable=false;
  private volatile boolean m_isFinish=false;
  private volatile boolean m_isFinishTransaction=false;
  private volatile boolean m_isFinishTransactionFinishProc=false;
  private volatile int m_responseCode=RESULT_ERROR;
  private volatile String m_purchaseData=null;
  private volatile String m_signature=null;

  private void printmh(String str)
    {
    Log.d("BillingSystemV3",str);
    }

  public void init(Activity activity)
    {
    m_activity=activity;
    m_connection=new ServiceConnection()
      {
      @Override
      public void onServiceConnected(ComponentName name,IBinder binder)
        {
        m_service=IInAppBillingService.Stub.asInterface(binder);
        try
          {
          // The null check comes first and short-circuits, so a null binder skips the remote call
          // and leaves billing disabled.
          m_isEnable=m_service!=null
            && m_service.isBillingSupported(API_VERSION,m_activity.getPackageName(),ITEM_TYPE_INAPP)==RESULT_OK;
          }
        catch(Exception e)
          {
          printmh("isBillingSupported Exception "+e);
          m_isEnable=false;
          }
        }
      @Override
      public void onServiceDisconnected(ComponentName name)
        {
        m_service=null;
        m_isEnable=false;
        }
      };
    // The intent names the store package explicitly; Android 5.0 and later reject implicit intents
    // for binding services.
    Intent intent=new Intent("com.android.vending.billing.InAppBillingService.BIND");
    intent.setPackage("com.android.vending");
    m_activity.bindService(intent,m_connection,Context.BIND_AUTO_CREATE);
    }

  public void release()
    {
    // Nulling the connection after unbinding means a second release, for example from onDestroy,
    // does not unbind twice.
    if(m_connection!=null)
      {
      m_activity.unbindService(m_connection);
      m_connection=null;
      }
    m_service=null;
    m_isEnable=false;
    }

  public void onDestroy()
    {
    release();
    }

  public boolean purchaseIsEnable()
    {
    return m_isEnable;
    }

  private void setTransaction(int responseCode,String purchaseData,String signature)
    {
    m_responseCode=responseCode;
    m_purchaseData=purchaseData;
    m_signature=signature;
    }

  //購入開始（結果はonActivityResultで受け取る）
  public void purchaseStart(String sku)
    {
    // Both are reset first so that a poll right after this call cannot see the previous purchase's
    // result.
    m_isFinish=false;
    setTransaction(RESULT_ERROR,null,null);
    // Reads the volatile field once, so a disconnect between the null check and the call cannot
    // swap the service out.
    IInAppBillingService service=m_service;
    if(service==null)
      {
      m_isFinish=true;
      return;
      }
    try
      {
      // The last argument is the developer payload, sent empty.
      Bundle buy=service.getBuyIntent(API_VERSION,m_activity.getPackageName(),sku,ITEM_TYPE_INAPP,"");
      m_responseCode=buy.getInt("RESPONSE_CODE",RESULT_ERROR);
      if(m_responseCode!=RESULT_OK)
        {
        m_isFinish=true;
        return;
        }
      PendingIntent pendingIntent=buy.getParcelable("BUY_INTENT");
      // From here on, only onActivityResult with REQUEST_CODE_PURCHASE sets the finish flag, so
      // the hosting Activity has to forward its results to this object.
      m_activity.startIntentSenderForResult(pendingIntent.getIntentSender(),REQUEST_CODE_PURCHASE,new Intent(),0,0,0);
      }
    catch(Exception e)
      {
      printmh("purchaseStart Exception "+e);
      m_responseCode=RESULT_ERROR;
      m_isFinish=true;
      }
    }

  public void onActivityResult(int requestCode,int resultCode,Intent data)
    {
    // Results for other request codes leave the transaction state untouched.
    if(requestCode!=REQUEST_CODE_PURCHASE)
      {
      return;
      }
    if(resultCode==Activity.RESULT_OK && data!=null)
      {
      setTransaction(data.getIntExtra("RESPONSE_CODE",RESULT_ERROR),
        data.getStringExtra("INAPP_PURCHASE_DATA"),data.getStringExtra("INAPP_DATA_SIGNATURE"));
      }
    else
      {
      // A cancelled or failed flow keeps any response code the store sent, but stores no data, so
      // purchaseIsValidTransactionData is false.
      setTransaction(data==null ? RESULT_ERROR : data.getIntExtra("RESPONSE_CODE",RESULT_ERROR),null,null);
      }
    m_isFinish=true;
    }

  public boolean purchaseIsFinish()
    {
    return m_isFinish;
    }

  public boolean purchaseIsValidTransactionData()
    {
    // All three must hold; for example, a success code with a missing signature still counts as
    // invalid.
    return m_responseCode==RESULT_OK && m_purchaseData!=null && m_signature!=null;
    }

  //0:購入データ(JSON) 1:署名
  public String purchaseGetTransactionData(int index)
    {
    // Index 0 gives the purchase JSON, 1 gives the signature, and any other index gives null,
    // which becomes "".
    String rc=(index==0 ? m_purchaseData : index==1 ? m_signature : null);
    return rc==null ? "" : rc;
    }

  public String purchaseGetTransactionDataDebug(int index)
    {
    String rc=purchaseGetTransactionData(index);
    printmh("purchaseGetTransactionData "+index+" "+rc);
    return rc;
    }

  private String getPurchaseField(String name)
    {
    try
      {
      // Any exception, including one from missing or unparseable data, falls into the catch and
      // yields "".
      return new JSONObject(m_purchaseData).optString(name,"");
      }
    catch(Exception e)
      {
      return "";
      }
    }

  public String purchaseGetProductID()
    {
    return getPurchaseField("productId");
    }

  //購入の消費（UIスレッド外）
  public void purchaseTransactionFinishProc()
    {
    m_isFinishTransactionFinishProc=false;
    // The token is read before the thread starts, so the thread consumes the transaction that was
    // current at call time.
    final String token=getPurchaseField("purchaseToken");
    new Thread(new Runnable()
    {
      public void run()
        {
        try
          {
          int rc=m_service.consumePurchase(API_VERSION,m_activity.getPackageName(),token);
          printmh("consumePurchase "+rc);
          }
        catch(Exception e)
          {
          printmh("consumePurchase Exception "+e);
          }
        // Set whether consumePurchase succeeded or threw; the flag only says that the call has
        // ended.
        m_isFinishTransactionFinishProc=true;
        }
    }).start();
    }

  public boolean purchaseIsFinishTransactionFinishProc()
    {
    return m_isFinishTransactionFinishProc;
    }

  //未消費の購入の問い合わせ（UIスレッド外）
  public void purchaseInquiryTransaction()
    {
    // Cleared first; if no owned purchase is found, the code stays RESULT_ERROR with null data,
    // and purchaseIsValidTransactionData reports false.
    m_isFinishTransaction=false;
    setTransaction(RESULT_ERROR,null,null);
    new Thread(new Runnable()
    {
      public void run()
        {
        try
          {
          // A null continuation token asks only for the first page of owned items.
          Bundle owned=m_service.getPurchases(API_VERSION,m_activity.getPackageName(),ITEM_TYPE_INAPP,null);
          ArrayList<String> dataList=owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
          ArrayList<String> signatureList=owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
          if(owned.getInt("RESPONSE_CODE",RESULT_ERROR)==RESULT_OK && dataList!=null && !dataList.isEmpty())
            {
            // Only the first owned purchase becomes current; any others wait for later inquiries.
            setTransaction(RESULT_OK,dataList.get(0),signatureList.get(0));
            }
          }
        catch(Exception e)
          {
          printmh("getPurchases Exception "+e);
          }
        m_isFinishTransaction=true;
        }
    }).start();
    }

  public boolean purchaseIsFinishTransaction()
    {
    return m_isFinishTransaction;
    }

  //問い合わせで見つかった最初の購入を消費
  public void purchaseInquiryTransactionFirstFinishProc()
    {
    // After an inquiry, the current data is the first owned purchase, so consuming the current
    // token consumes that purchase.
    purchaseTransactionFinishProc();
    }
}
