/*
 * Builds TLS material from a Base64-encoded BKS keystore embedded as a string constant. One path
 * turns that keystore into key managers and caches them in a static field, so later calls get the
 * same array. The other path turns the same keystore into trust managers and installs them as
 * process-wide defaults for HttpsURLConnection, together with a hostname verifier. The two methods
 * share only the constant, and neither needs the other to be called first.
 */
package com.dalvilia.tms4webserver.server;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManagerFactory;

/**
 * Has only static members, and its only mutable state is the key-manager cache.
 */
public class TLSHelper {

    /**
     * Stays null until getSelfSignedRootCAKey finishes without throwing. If loading fails it stays
     * null, so the next call tries again from the start.
     */
    private static KeyManager[] selfSignedRootCAKey = null;
    /**
     * Both methods decode this text afresh on every call. Nothing decoded is kept except the key
     * managers.
     */
    private static final String TSERVER_KEYSTORE =
            "AAAAAgAAABSGDFy9xnWSpxowzJIFwMe1OYU+NwAABykEAAExAAABaXXMwtsAAAABAAVYLjUwOQAAA2swggNnMIIC" +
                    "T6ADAgECAhQ3gdO1PSWkob+0VK9/2B4FURI4STANBgkqhkiG9w0BAQsFADBDMQswCQYDVQQGEwJLUjEQMA4GA1UECAwH" +
                    "VGVydXRlbjEQMA4GA1UECgwHVGVydXRlbjEQMA4GA1UEAwwHVGVydXRlbjAeFw0xOTAzMTMwNTU5MDdaFw00NjA3MjkwN" +
                    "TU5MDdaMEMxCzAJBgNVBAYTAktSMRAwDgYDVQQIDAdUZXJ1dGVuMRAwDgYDVQQKDAdUZXJ1dGVuMRAwDgYDVQQDDAdUZX" +
                    "J1dGVuMIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA3u03PVu1fe0Mfjr5iv8g5+cFuhBJmI+KNWIMNDiRTsv" +
                    "7b8X91KqeZA1lJEDrRrMmH/S5pJRRYu3+gRXWVrnKyA8g7TuKJ/+NHB8yyTA8JSGpU7Pj+yfMnKWewQbMfToRTgWdrQjs" +
                    "qfbL2t47tCkeufPaFSq119/iK32ns9Y2FFT9YiXbsCKCyNZ/OYZB4R9KAxGFJ97YYRxjgYncCC3HAYNKgEJrXmPRMs0/F" +
                    "2WSQ3bWLYGhyXEF07ypIK9LChDTV4CjiHGZ5ZTbzhCNNa8JSLzdCxbEX6JmnJKSOqoLXxgYmojpGGaFfJsJWrDL+E/oZU" +
                    "4KgrCRBYoM+lV/j5k4zwIDAQABo1MwUTAdBgNVHQ4EFgQU9/UDssI6vIhMIbmG+XampkMomsgwHwYDVR0jBBgwFoAU9/UD" +
                    "ssI6vIhMIbmG+XampkMomsgwDwYDVR0TAQH/BAUwAwEB/zANBgkqhkiG9w0BAQsFAAOCAQEAu60MAqNPiA5EXKkLRPbb8" +
                    "5wgkYA8WmUG3BWu3l+xhCNx0JZwtf2Bih+0ZYi00hvVnStgrJWbSPspiwQGnlfCK8p/Z45EZEVMRNLBwYcRrAmqiycbn1" +
                    "kIqfRbmpSwmqTqxxDRGfil90aMK5mkLpTtQyIT3zTzvca1/L1GVe6DbsISIGGnW2OcTM2XkCNR+P7iZTkTox4QrIMn1wl" +
                    "LI50O8IsGQrVGfnJIhTmtmCacvaChn0omGJfyeOs+/4kA8RP8b7jNhzwlp8dBxZ/FJDBM1PVhs0txxXEbB5AhBrjDGlJY" +
                    "vhghI2hhhrNitJJKreFRZy4RliNz/CTg5YdZCynIfAAABPQAAAAUp6AIeUQpmeW75ISrFxZphK7YOMYAAAQpNgauSgLr5" +
                    "oNUO1Uoq8HlzxsgjCkZKcB0u1AyNxIBQpfhtxDzOTu6PSExI8ZTohWCR09QBix2ElmyW1AbVJTIx8SXHlYSwilpygm+ih" +
                    "oeRbzWIZjy+YQaDXpJqxzaxlXeAu3UFG4AILaJzAQYouJUmw5aDjGq+EIRtbhpdJm8iXpt0+OyKmZJ9nlMzbxRYSj39QE" +
                    "+JlPqv9TQL+P7trqsHwBeHRREZ7jfddx9F6myI5CI8N3XouLc7p2qww8OvVhwGLCGHTlg9RxUGeQ9e9igUTAJAG2VXuX+" +
                    "9diY+DWuX6kegqaeR52rVtoXGFZiRwI5PFQbF7u+9WaqlFXIDLT+o0d1djeZzYxc1m5UekFiPVJ1lr/Y0DQxZ2vIBNkd9" +
                    "4t9cmKXBENL3hSOJkViKkSqcff/UgPliT4yuvZa5vaS3jeHLTBGfkvAsbgXgshP2d9Agfc6jiknlP4yGYd8gZGlJpBMCk" +
                    "KV9sDsBW6vVAc5xFQmBDb/MbnrIfywzcnYHHmTTINce1ZEXJVrTJJgFqbgcJjtinUQ8i9Gvz5gMW/+V+d0E9K7tbUTZV5" +
                    "fyv+2lvIQAimsgQ9TuvcRpWrCphv5FXuaiXxCZU5rUCWLZ+6tAwtdcUbmoMQdAdraYFpUMEQsY74y7mdkdz+wtF0FQPEZ" +
                    "CL3CEcsXERy+mPTKAy2n1fHUU2YB2pXzihZm3SGtSHTXZUr2z1vsAOt255WK9Ta8/vs543/MCJWhzIo7vAoF95CrY1LcQ" +
                    "poBOzVxmcDHjOj8YazT49ZHHetfs2fUcmFS+bTChMd9E7FyHRNqkoeyvLH5NwwXJ9q1B657MTuCnpXn6yIoF3qOodaP8s" +
                    "TQ6Gqe9P800ODXyfzyIC2Z6GUzq8ljApwGUNzLeI1UnvDg3jDt8ltFdjR70qK+GZ8Or4GbvblhcYMqHgimQIGbtG2D7ga" +
                    "2uYmzI8YAdBe14f/xkaDMqR4lkq5dZhAnvYHtgLzSasST7DRPPMR9JUQdYhiK3zAOLz5fxvmCEaJwPMe1pSGjhdLGlsHF" +
                    "/9C6UKpZGNy9Bo2LTf+o1D+Y3J+KNs/3+VDWofUt7KrzuZ1IktDg8tJVsj/NuA/xo+5vNoyR9Ix9NEsEOSW90pNl3J+LV" +
                    "IU3JyNOeQ0shlkxAUW2J3ZzkU1cbCbcwGK6AnMlw95LaGbIBxKfYDr6BvNLLoCuR8qG9/pKkXD4JsOJZPunQvnUCw+EY9" +
                    "h0SwP5qIaN/YehDR8q8kuJuYKiRVKvzisH+VsR4Unjf64DaCh0mWZdJrwNrVT2ciiAOfND0BRIlZ8F5Ib+pXZRa3K4uSA" +
                    "aJmj4LLb19XyOTPcHCM/jVAmklPx9hxQu1cjusWddDoHQ27i8VETOBZfAWh2aoCEahmKcyjS8VWaf66E9RnkAd5wgIt7H" +
                    "BgXQ8vhEUkniXwmm1DOY1v7nN9h+6fGo5by0EKn0e2JsjzXqpJ5AYuzkj/jq1OvLIGAWRBNOGLGVILYp5nr+MjWbNKSoM" +
                    "f7QxyIEWUG2YUyGaylvjG38U4j0ZpCT0cyRLylxIdmHectE73gxViEj5zYHr9SZyh05YxwW3+8/Ty0FFKFkCh8igsasA4" +
                    "Yy2v2Cw/WKGLA165uhmRgAUejBchvNeuqpRGRzyHPKoki18GkBCBEtjc+wwP+dsACw9jDW9oGvqY5ZO4sOCrqjq+OH4g==";

    /**
     * Unlike setSSLEngineAndHostNameVerifier, this passes every checked failure on to the caller.
     * After the first success it returns the cached array without decoding anything again.
     */
    static KeyManager[] getSelfSignedRootCAKey() throws CertificateException, NoSuchAlgorithmException, IOException,
            KeyStoreException, UnrecoverableKeyException {
        if (selfSignedRootCAKey != null)
            return selfSignedRootCAKey;

        // Bad Base64 throws IllegalArgumentException, which is not among the declared exceptions.
        byte[] keyStoreBytes = Base64.decode(TSERVER_KEYSTORE, Base64.DEFAULT);
        // The stream reads only in-memory bytes, so leaving it unclosed holds no file or socket.
        InputStream inputStream = new ByteArrayInputStream(keyStoreBytes);
        char[] keystorePass = "".toCharArray();

        // If the decoded bytes are not in the BKS format, load below throws IOException, and the
        // cache stays null.
        KeyStore keyStore = KeyStore.getInstance("BKS");
        keyStore.load(inputStream, keystorePass);

        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());

        // The password given here must unlock the private-key entries, or init throws
        // UnrecoverableKeyException.
        kmf.init(keyStore, "".toCharArray());

        // The cache is assigned only after init has succeeded, so a half-built result is never
        // stored.
        selfSignedRootCAKey = kmf.getKeyManagers();

        return selfSignedRootCAKey;
    }

    /**
     * Catches and prints the listed checked exceptions and returns normally, so the caller cannot
     * tell whether anything was installed. IllegalArgumentException from bad Base64 is not caught
     * and does propagate.
     */
    public static void setSSLEngineAndHostNameVerifier() {
        try {
            byte[] keyStoreBytes = Base64.decode(TSERVER_KEYSTORE, Base64.DEFAULT);
            InputStream inputStream = new ByteArrayInputStream(keyStoreBytes);
            KeyStore ks = KeyStore.getInstance("BKS");
            ks.load(inputStream, "".toCharArray());

            // The trust managers trust the certificates held in the embedded keystore.
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            tmf.init(ks);

            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Passing null key managers means this context has no key material of its own. The
            // cached key managers from getSelfSignedRootCAKey are not used here.
            sslContext.init(null, tmf.getTrustManagers(), new SecureRandom());

            // The new factory applies to each HttpsURLConnection created later in the process that
            // is not given its own factory. Any failure before this point leaves the defaults
            // unchanged.
            HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());

            sslContext.createSSLEngine();

            // Approves a connection by comparing the hostname alone, case-insensitively, with one
            // fixed name; the session is never read. For example, the fixed name in upper case
            // passes, while any other host fails.
            HostnameVerifier apiHostVerifier = new HostnameVerifier() {
                public boolean verify(String hostname, SSLSession session) {

                    if (hostname.equalsIgnoreCase("api.my.com"))
                        return true;

                    return false;
                }
            };
            // Set only after the socket factory, so an exception before this point leaves the
            // previous default verifier in place.
            HttpsURLConnection.setDefaultHostnameVerifier(apiHostVerifier);

        } catch (IOException e) {
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        }
    }
}
