/*
 * Sends SMS through a WmaSms loaded at runtime. The constructor first looks up the Wireless
 * Messaging API's Message class, so where it is absent the lookup throws and status stays 0;
 * sendSms then returns false without trying. With status 1 it logs the address and text and
 * returns the WmaSms result.
 */
package unnamed;

import tv.sylatro.sms.WmaSms;

public final class SmsSender
{
        private WmaSms sms;
        private int status;
        
        public SmsSender()
        {
                this.status = 0;
                try
                {
                        Class.forName("javax.wireless.messaging.Message");
                        this.sms = (WmaSms)Class.forName("tv.sylatro.sms.WmaSms").newInstance();
                        DebugLog.printInfo("wma SMS");
                        this.status = 1;
                }
                catch (Exception e)
                {
                        DebugLog.printInfo("sms isn't supported");
                        this.status = 0;
                }
        }
        
        public final boolean sendSms(final String address, final String text)
        {
                if (this.status == 0)
                {
                        return false;
                }
                DebugLog.printInfo("send SMS: " + address + "\"" + text + "\"");
                if (this.sms.sendSms(address, text))
                {
                        DebugLog.printInfo("SMS has been successfully sended");
                        return true;
                }
                DebugLog.printInfo("cann't send SMS");
                return false;
        }
        
}
