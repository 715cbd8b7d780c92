/*
 * Holds a channel and a custom data string as a serializable value object; both start as empty
 * strings.
 */
package app.openinstall;

import android.text.TextUtils;

import java.io.Serializable;

/**
 * OpenInstall 解析安装数据的传递渠道（链接有参数）和携带的自定义具体数据；
 */
public final class AppData implements Serializable
{
        public String channel = "";
        public String data = "";

        public AppData()
        {
        }

        public String getChannel()
        {
                return channel;
        }

        public String getData()
        {
                return data;
        }

        public boolean isEmpty()
        {
                // True only when both fields are null or empty; a non-empty value in either one
                // makes it false.
                return TextUtils.isEmpty(getChannel()) && TextUtils.isEmpty(getData());
        }

        public void setChannel(String str)
        {
                channel = str;
        }

        public void setData(String str)
        {
                data = str;
        }

        public String toString()
        {
                // Example: channel a and data b give AppData{channel='a', data='b'}.
                return (new StringBuilder()).append("AppData{channel='").append(channel).append('\'').append(", data='").append(data).append('\'').append('}').toString();
        }
}
