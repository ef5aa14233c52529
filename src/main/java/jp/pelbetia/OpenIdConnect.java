/*
 * Opens a browser sign-in request and later checks the redirect that brings the app back.
 * startOnBrowser stores the expected scheme and host and a random state, builds a Google
 * authorization URL that asks for an id_token, and opens it with a view intent. onNewIntent must
 * then be given the returning intent on the same instance; it checks the scheme, host and state
 * before storing the token. Callers poll isFinish and getResult, then read the token whole with
 * getCode or in 50-character pieces with getCodeSplitNum and getCodeSplit.
 */
package jp.pelbetia;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.math.BigInteger;
import java.security.SecureRandom;

public class OpenIdConnect
{
    public static final int SERVICE_GOOGLE = 1;
    /**
     * Static, so it is shared by every instance; each startOnBrowser call overwrites it with that
     * call's activity.
     */
    static Activity s_activity = null;

    private String m_scheme;                       // スキーム名
    private String m_host;                         // ホスト名
    private String m_state;                        // state
    public static final int RESULT_SUCCESS            =  0;                 // 成功
    public static final int RESULT_UNKNOWN            =  1;                 // 原因不明のエラー
    public static final int RESULT_NOT_SUPPORT_TYPE   =  2;                 // 未サポートのタイプ
    public static final int RESULT_BROWSER_PARAM_ERROR  = 3;                // 認証ブラウザから返されたパラメーターにエラーあり
    private int          m_result;                      // 結果（0:成功 1:不明)
    private String       m_code = "";                   // 認証取得コード
    private String[]     m_codeSplit;                   // 認証取得分割コード
    private int          m_codeSplitNum;                // 認証取得分割コード数
    private boolean      m_isOutputPrint = false;
    /**
     * Starts true, so isFinish reports done before any sign-in; only a launched Google request
     * sets it false, and any onNewIntent call sets it true again.
     */
    private boolean      m_isFinish = true;

    public void setOutputPrint(boolean yn)
    {
        m_isOutputPrint = yn;
    }

    //--------------------------------------------------------------------------------------------
    // 結果取得
    //--------------------------------------------------------------------------------------------
    public int getResult()
    {
        return m_result;
    }
    public String getCode()
    {
        return m_code;
    }
    public int getCodeSplitNum()
    {
        return m_codeSplitNum;
    }
    public String getCodeSplit( int num )
    {
        // Only the upper bound is checked; before a successful callback m_codeSplitNum is 0, so
        // any non-negative num gives an empty string.
        if ( num >= m_codeSplitNum )
        {
            return "";
        }
        return m_codeSplit[ num ];
    }
    public boolean isFinish()
    {
        return m_isFinish;
    }

    //--------------------------------------------------------------------------------------------
    // ブラウザ起動
    //    引数：サービスタイプ
    //          クライアントID
    //          リダイレクトURI
    //          スキーム名
    //          ホスト名
    //--------------------------------------------------------------------------------------------
    public void startOnBrowser( Activity activity, int serviceType, String clientId, String redirectUri, String scheme, String host )
    {
        s_activity = activity;
        // Resetting here keeps an error from an earlier attempt from showing through on a new one.
        m_result = RESULT_SUCCESS;
        m_scheme = scheme;
        m_host = host;

        // stateを生成
        SecureRandom random = new SecureRandom();
        // 100 random bits in base 32 give at most 20 characters, fewer when the leading bits are
        // zero; onNewIntent rejects any redirect whose state differs from this value.
        m_state = new BigInteger( 100, random ).toString( 32 );
        print( "OpenIdConnect::startOnBrowser() state=" + m_state + " scheme=" + scheme + " host=" + host );

        switch ( serviceType )
        {
            case OpenIdConnect.SERVICE_GOOGLE:
            {
                // リクエストのURIを作成
                String url = "https://accounts.google.com/o/oauth2/auth";
                // The values are appended without URL encoding, so clientId and redirectUri must
                // already be query-safe.
                url += "?client_id=" + clientId;
                url += "&redirect_uri=" + redirectUri;
                url += "&state=" + m_state;
                url += "&response_type=id_token";
                url += "&scope=openid";
                url += "&approval_prompt=force";    // 強制的に画面を表示

                // Only the supported branch marks the flow as pending; the default branch leaves
                // m_isFinish unchanged.
                m_isFinish = false;

                // ブラウザを開く（履歴に残さない）
                Intent intent = new Intent( Intent.ACTION_VIEW, Uri.parse( url ) );
                // Keeps the browser activity out of the back stack once the user leaves it.
                intent.setFlags( Intent.FLAG_ACTIVITY_NO_HISTORY );
                activity.startActivity( intent );
            }
            break;

            default:
            print( "OpenIdConnect::startOnBrowser() not support type" );
            // No browser is opened here, so no callback should be expected for this call.
            m_result = RESULT_NOT_SUPPORT_TYPE;
            break;
        }

    }

    //--------------------------------------------------------------------------------------------
    // 再開時処理
    //--------------------------------------------------------------------------------------------
    public void onNewIntent( Intent intent )
    {
        Uri uri = intent.getData();
        // Set before any check, so every return path below reports the flow as finished, whether
        // it succeeded or failed.
        m_isFinish = true;
        if ( uri == null )
        {
            print( "OpenIdConnect::onNewIntent() getData is null" );
            m_result = RESULT_BROWSER_PARAM_ERROR;
            return;
        }
        String scheme = uri.getScheme();
        String host   = uri.getHost();
        String code = null;
        if ( scheme == null || host == null )
        {
            print( "OpenIdConnect::onNewIntent() scheme or host is null" );
            m_result = RESULT_BROWSER_PARAM_ERROR;
            return;
        }
        print( "OpenIdConnect::onNewIntent() scheme=" + scheme + " host=" + host );

        // スキーム名とホスト名が同じかチェック
        if ( scheme.equals( m_scheme ) && host.equals( m_host ) )
        {
            uri.getQueryParameter( "knights_id" );
            code = uri.getQueryParameter( "id_token" );
            String state = uri.getQueryParameter( "state" );
            // Both the token and the state must be present; if either is missing, the callback is
            // treated as an error.
            if ( code != null && state != null )
            {
                if ( state.equals( m_state ) == false )
                {
                    // エラー（ステータスが合わない）
                    print( "OpenIdConnect::onNewIntent() state is not matched" );
                    m_result = RESULT_BROWSER_PARAM_ERROR;
                    return;
                }
                else
                {
                    // 正常処理
                    print( "OpenIdConnect::onNewIntent() code=" + code );
                    m_code = code;
                    m_result = RESULT_SUCCESS;

                    // 50文字ずつに分割
                    m_codeSplitNum = m_code.length() / 50 + 1;
                    m_codeSplit = new String[ m_codeSplitNum ];
                    for ( int idx = 0 ; idx < m_codeSplitNum ; idx++ )
                    {
                        if ( idx == m_codeSplitNum - 1 )
                        {
                            // The last piece takes whatever remains, so it may be shorter than 50
                            // characters or empty.
                            m_codeSplit[ idx ] = m_code.substring( idx * 50 );
                        }else
                        {
                            m_codeSplit[ idx ] = m_code.substring( idx * 50, idx * 50 + 50 );
                        }
                    }
                }
            }
            else
            {
                // エラー（処理継続不可）
                print( "OpenIdConnect::onNewIntent() code or state is null" );
                m_result = RESULT_BROWSER_PARAM_ERROR;
                return;
            }
        }
        else
        {
            // スキーム名、ホスト名が違う
            print( "OpenIdConnect::onNewIntent() scheme or host is not matched" );
            print( "scheme=" + m_scheme + " currnt scheme=" + scheme + " host=" + m_host + " current host=" + host );
            m_result = RESULT_BROWSER_PARAM_ERROR;
            return;
        }
    }

    //--------------------------------------------------------------------------------------------
    // デバッグログ出力（出力処理なし）
    //--------------------------------------------------------------------------------------------
    private void print( String message )
    {
        // Execution goes past this check only when setOutputPrint(true) has been called.
        if ( m_isOutputPrint == false )
        {
            return;
        }
    }

}
