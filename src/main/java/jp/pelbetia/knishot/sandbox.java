/*
 * Holds a fixed false flag, which makes mainActivity use production tracking.
 */
package jp.pelbetia.knishot;

//サンドボックスかどうかを返します
public class sandbox
{
  private static boolean flag=false;
  public static boolean getSandBoxFlag()
    {
    return flag;
  }
}
