/*
 * Static helpers that classify the active network and check whether a given connection type is up,
 * using ConnectivityManager and WifiManager. getNetworkType maps the active network's type and
 * mobile subtype onto StateType. The isXxxConnected methods share isTypeConnected, which asks for
 * one network type's state, and isNetworkAvailable chains those checks in order. A null context
 * always gives NET_NONE or false.
 */
package cn.syvofen.support.base.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

public final class KNetwork {
   private KNetwork() {
      // Blocks instantiation, even by reflection, since the class has only static methods.
      throw new UnsupportedOperationException("Can't instance!");
   }

   /**
    * Returns null when the context, the service or an active network is missing.
    */
   private static NetworkInfo getActiveNetworkInfo(Context context) {
      NetworkInfo info;
      if (context == null) {
         info = null;
      } else {
         ConnectivityManager manager = (ConnectivityManager)context.getSystemService("connectivity");
         info = null;
         if (manager != null) {
            info = manager.getActiveNetworkInfo();
         }
      }

      return info;
   }

   public static KNetwork.StateType getNetworkType(Context context) {
      KNetwork.StateType type = KNetwork.StateType.NET_NONE;
      NetworkInfo info = getActiveNetworkInfo(context);
      // No active network, or one that is not available, yields NET_NONE.
      if (info != null && info.isAvailable()) {
         KNetwork.StateType resolved;
         // 9: ethernet, 1: wifi, 0: mobile
         if (info.getType() == 9) {
            resolved = KNetwork.StateType.NET_ETHERNET;
         } else if (info.getType() == 1) {
            resolved = KNetwork.StateType.NET_WIFI;
         } else if (info.getType() != 0) {
            resolved = KNetwork.StateType.NET_UNKNOWN;
         } else {
            // Mobile networks are graded by subtype code; the grouped cases return their
            // generation directly, bypassing the assignment after the if chain.
            switch(info.getSubtype()) {
            case 1:
            case 2:
            case 4:
            case 7:
            case 11:
            case 16:
               type = KNetwork.StateType.NET_2G;
               return type;
            case 3:
            case 5:
            case 6:
            case 8:
            case 9:
            case 10:
            case 12:
            case 14:
            case 15:
            case 17:
               type = KNetwork.StateType.NET_3G;
               return type;
            case 13:
            case 18:
               type = KNetwork.StateType.NET_4G;
               return type;
            case 20:
               type = KNetwork.StateType.NET_5G;
               return type;
            default:
               // Subtypes not listed fall back to the subtype name: TD-SCDMA, WCDMA or CDMA2000,
               // in any letter case, count as 3G, and anything else counts as unknown.
               String subtypeName = info.getSubtypeName();
               if (!subtypeName.equalsIgnoreCase("TD-SCDMA") && !subtypeName.equalsIgnoreCase("WCDMA") && !subtypeName.equalsIgnoreCase("CDMA2000")) {
                  resolved = KNetwork.StateType.NET_UNKNOWN;
               } else {
                  resolved = KNetwork.StateType.NET_3G;
               }
            }
         }

         type = resolved;
      }

      return type;
   }

   private static boolean isTypeConnected(Context context, int networkType) {
      boolean connected = false;
      if (context == null) {
         connected = false;
      } else {
         try {
            NetworkInfo networkInfo = ((ConnectivityManager)context.getSystemService("connectivity")).getNetworkInfo(networkType);
            if (networkInfo == null) {
               return connected;
            }

            // CONNECTING counts as connected; a null info or a null state gives false.
            NetworkInfo.State state = networkInfo.getState();
            if (state != null) {
               if (state != NetworkInfo.State.CONNECTED && state != NetworkInfo.State.CONNECTING) {
                  connected = false;
               } else {
                  connected = true;
               }
               return connected;
            }
         } catch (Exception e) {
            // Any failure, such as a missing service, is logged and reported as not connected.
            Log.e("KNetwork", "isAssignedConnected Exception!" + e);
            connected = false;
         }
      }

      return connected;
   }

   public static boolean isEthernetConnected(Context context) {
      return isTypeConnected(context, 9);
   }

   public static boolean isMobileConnected(Context context) {
      return isTypeConnected(context, 0);
   }

   public static boolean isNetworkAvailable(Context context) {
      boolean available = false;
      if (context == null) {
         return false;
      }

      try {
         WifiManager wifiManager = (WifiManager)context.getSystemService("wifi");
         // Wifi is checked only while the radio is enabled. Each later check runs only if nothing
         // before it was up, in the order mobile, ethernet, then the type checked by
         // isWimaxConnected.
         if (wifiManager.isWifiEnabled()) {
            available = isWifiConnected(context);
         }

         if (!available) {
            available = isMobileConnected(context);
         }

         if (!available) {
            available = isEthernetConnected(context);
         }

         if (!available) {
            available = isWimaxConnected(context);
         }
      } catch (Exception e) {
         // An exception, for instance from a null WifiManager, is logged, and whatever was found
         // so far is returned.
         Log.e("KNetwork", "isNetworkAvailable Exception!" + e);
      }

      return available;
   }

   public static boolean isWimaxConnected(Context context) {
      return isTypeConnected(context, 14);
   }

   public static boolean isWifiConnected(Context context) {
      return isTypeConnected(context, 1);
   }

   /**
    * NET_NONE is the default when nothing is available; NET_UNKNOWN covers a present network that
    * fits no other value.
    */
   public static enum StateType {
      NET_NONE,
      NET_UNKNOWN,
      NET_ETHERNET,
      NET_WIFI,
      NET_5G,
      NET_4G,
      NET_3G,
      NET_2G;
   }
}
