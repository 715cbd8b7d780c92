/*
 * Wraps an error as an integer code and a message, built directly or converted from the SDK's
 * co.a_2 type.
 */
package app.openinstall;

import android.text.TextUtils;

import io.openinstall.sdk.co;

/**
 * OpenInstall 返回的错误信息类；
 */
public final class OpenInstallError
{
        private int code;
        private String message;

        public OpenInstallError(int code, String message)
        {
                this.code = code;
                this.message = message;
        }

        public static OpenInstallError fromSdkError(co.a_2 sdkError)
        {
                // A null SDK error converts to null, not to an error object.
                if (sdkError == null)
                {
                        return null;
                }
                String s = sdkError.j;
                // The message is j, extended with a fullwidth colon and l when l is non-empty; for
                // example, j "x" and l "y" give "x：y". The code comes from i.
                if (!TextUtils.isEmpty(sdkError.l))
                {
                        s = (new StringBuilder()).append(s).append("\uFF1A").append(sdkError.l).toString();
                }
                return new OpenInstallError(sdkError.i, s);
        }

        public String toString()
        {
                return (new StringBuilder()).append("Error {code=").append(code).append(", msg='").append(message).append('\'').append('}').toString();
        }
}
