/*
 * Verifies a license key against a remote server and reports the outcome through a callback, but
 * only after self-checks that run once when the class loads. The static initializers load a native
 * library and then run performIntegrityCheck, which chains a name-digest check, a reflective
 * structure check, a method-signature check and an accessibility scan, and stores one combined
 * result in integrityChecked. verify starts only when that flag is true and no other verification
 * is running. It then posts the key with the package, app name, device ID and a timestamp from a
 * background task. The response body, or an error string, is parsed as JSON on the main thread and
 * turned into a success flag and a message.
 */
package com.selvorix.core.system.api;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.AsyncTask;
import android.provider.Settings;
import android.util.Log;

import com.selvorix.SelvoRixCore;
import com.selvorix.core.NativeCore;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

import p3.a_2;

public class LicenseVerifier {
    private static final String EXPECTED_CLASS_HASH = b2.a_2.z0(6050932044119404562L, a_2.a);

    private static final String EXPECTED_METHOD_SIGNATURE = b2.a_2.z0(6050931790716334098L, a_2.a);

    static {System.loadLibrary(b2.a_2.z0(6050931558788100114L, a_2.a));}

    /**
     * Implemented in the native library loaded by the static block above.
     */
    public native String Check(Context context, String licenseKey);
    /**
     * Written only by performIntegrityCheck, once at class load, and read by verify and by both
     * task callbacks. It starts false, so every failure path leaves verification blocked.
     */
    private static final AtomicBoolean integrityChecked = new AtomicBoolean(false);
    /**
     * Keeps requests to one at a time: verify claims it with compareAndSet, and it is released on
     * the tampering throw or in the finally of doInBackground.
     */
    private static final AtomicBoolean verificationInProgress = new AtomicBoolean(false);

    static {
        // Static initializers run in textual order, so this runs after both AtomicBoolean fields
        // exist; placed above them, the calls to set would hit a null field.
        performIntegrityCheck();
    }

    /**
     * For every verify that reaches the background task, onResult is called on the main thread
     * from onPostExecute, including when the response fails to parse. verifyMethodSignatures
     * checks this interface reflectively, so changing onResult's signature makes the integrity
     * check fail.
     */
    public interface Callback {
        void onResult(boolean success, String message);
    }

    // محاسبه Hash برای یک کلاس
    private static String calculateClassHash(Class<?> clazz) {
        // Digests only the default-charset bytes of the class's fully qualified name, with the
        // algorithm named by the constant, and renders each digest byte as two lowercase hex
        // digits; returns null if the algorithm is unavailable.
        try {
            String className = clazz.getName();
            java.security.MessageDigest digest = java.security.MessageDigest.getInstance(b2.a_2.z0(6050933525883121682L, a_2.a));
            digest.update(className.getBytes());

            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest()) {
                // Masking with 0xff maps a signed byte to 0..255: byte -1 gives "ff", and byte 10
                // gives "a", which the next line pads to "0a", so each byte always yields exactly
                // two characters.
                String hex = Integer.toHexString(0xff & b);
                if (hex.length() == 1) sb.append('0');
                sb.append(hex);
            }

            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    // بررسی یکپارچگی کلاس
    private static boolean verifyClassIntegrity() {
        try {
            String classHash = calculateClassHash(LicenseVerifier.class);
            // 64 hex characters means a 32-byte digest; a null result or any other digest length
            // fails here, and the log shows the length or a placeholder.
            if (classHash == null || classHash.length() != 64) {
                Log.e(b2.a_2.z0(6050903366622769170L, a_2.a), b2.a_2.z0(6050903289313357842L, a_2.a)
                        + (classHash != null ? (Object) classHash.length() : (Object) b2.a_2.z0(6050903065975058450L, a_2.a)));
                return false;
            }

            // The hex string must also match the pattern held by the constant.
            if (!classHash.matches(b2.a_2.z0(6050903087449894930L, a_2.a))) {
                Log.e(b2.a_2.z0(6050903014435450898L, a_2.a), b2.a_2.z0(6050902937126039570L, a_2.a));
                return false;
            }

            // بررسی ساختار کلاس
            if (!verifyClassStructure()) {
                Log.e(b2.a_2.z0(6050911501290827794L, a_2.a), b2.a_2.z0(6050911423981416466L, a_2.a));
                return false;
            }

            Log.d(b2.a_2.z0(6050911235002855442L, a_2.a), b2.a_2.z0(6050911157693444114L, a_2.a));
            return true;
        } catch (Exception e) {
            Log.e(b2.a_2.z0(6050910968714883090L, a_2.a), b2.a_2.z0(6050910891405471762L, a_2.a) + e.getMessage());
            return false;
        }
    }

    // تشخیص استفاده از Reflection برای دسترسی به فیلدهای خصوصی
    private static boolean detectReflectionTampering() {
        try {
            // Reports tampering when any declared field whose name contains either substring
            // already has its accessible flag set; an exception during the scan also counts as
            // tampering.
            Field[] fields = LicenseVerifier.class.getDeclaredFields();
            for (Field field : fields) {
                if (field.getName().contains(b2.a_2.z0(6050907240683270162L, a_2.a)) ||
                        field.getName().contains(b2.a_2.z0(6050907176258760722L, a_2.a))) {
                    if (field.isAccessible()) {
                        return true;
                    }
                }
            }
            return false;
        } catch (Exception e) {
            return true;
        }
    }

    // تشخیص تغییرات در زمان اجرا
    private static boolean detectRuntimeTampering() {
        try {
            // Looks up a field by name, forces access and reads it as a static field. Any failure
            // counts as tampering: a missing field, an instance field (a null receiver throws), or
            // a refused access.
            Field field = LicenseVerifier.class.getDeclaredField(b2.a_2.z0(6050932602465153042L, a_2.a));
            field.setAccessible(true);
            field.get(null);
            return false;
        } catch (Exception e) {
            return true;
        }
    }

    // دریافت نام اپلیکیشن
    private static String getAppName() {
        try {
            Context context = SelvoRixCore.getContext();
            if (context != null) {
                ApplicationInfo applicationInfo = context.getApplicationInfo();
                if (applicationInfo != null) {
                    // Prefers the localized label resource when labelRes is nonzero, then
                    // nonLocalizedLabel. It returns null when neither is set or there is no
                    // context, and verify then substitutes a fallback value.
                    if (applicationInfo.labelRes != 0) {
                        return context.getString(applicationInfo.labelRes);
                    }
                    return applicationInfo.nonLocalizedLabel != null ? applicationInfo.nonLocalizedLabel.toString() : null;
                }
            }
        } catch (Exception e) {
            Log.e(b2.a_2.z0(6050932538040643602L, a_2.a), b2.a_2.z0(6050932469321166866L, a_2.a) + e.getMessage());
        }
        return null;
    }

    // دریافت Device ID
    private static String getDeviceId() {
        try {
            Context context = SelvoRixCore.getContext();
            if (context != null) {
                // Reads a secure-settings value by the constant key; with no context or on an
                // exception the constant fallback below is returned instead.
                return Settings.Secure.getString(context.getContentResolver(), b2.a_2.z0(6050932439256395794L, a_2.a));
            }
        } catch (Exception e) {
            Log.e(b2.a_2.z0(6050932349062082578L, a_2.a), b2.a_2.z0(6050932280342605842L, a_2.a) + e.getMessage());
        }
        return b2.a_2.z0(6050932117133848594L, a_2.a);
    }

    // بررسی ساختار کلاس
    private static boolean verifyClassStructure() {
        try {
            Class<?> clazz = LicenseVerifier.class;
            // Requires two fields with exact names and a method with a given name taking two
            // parameters; getDeclaredFields includes private static fields. Renaming any of these
            // members leaves integrityChecked false at class load.
            Field[] fields = clazz.getDeclaredFields();
            boolean hasDataBase = false;
            boolean hasApiLogin = false;

            for (Field field : fields) {
                if (field.getName().equals(b2.a_2.z0(6050910711016845330L, a_2.a))) hasDataBase = true;
                if (field.getName().equals(b2.a_2.z0(6050910646592335890L, a_2.a))) hasApiLogin = true;
            }

            if (!hasDataBase || !hasApiLogin) {
                Log.e(b2.a_2.z0(6050910470498676754L, a_2.a), b2.a_2.z0(6050910393189265426L, a_2.a));
                return false;
            }

            Method[] methods = clazz.getDeclaredMethods();
            boolean hasVerifyMethod = false;
            for (Method method : methods) {
                // Any overload with two parameters counts here, whatever their types;
                // verifyMethodSignatures then pins the exact types.
                if (method.getName().equals(b2.a_2.z0(6050910234275475474L, a_2.a)) && method.getParameterTypes().length == 2) {
                    hasVerifyMethod = true;
                }
            }

            if (!hasVerifyMethod) {
                Log.e(b2.a_2.z0(6050910126901293074L, a_2.a), b2.a_2.z0(6050910049591881746L, a_2.a));
                return false;
            }

            return true;
        } catch (Exception e) {
            Log.e(b2.a_2.z0(6050909783303909394L, a_2.a), b2.a_2.z0(6050909705994498066L, a_2.a) + e.getMessage());
            return false;
        }
    }


    // بررسی امضای متد و کلاس
    private static boolean verifyMethodSignatures() {
        try {
            // The lookup demands the exact parameter types String and Callback; if they differ,
            // NoSuchMethodException is thrown and handled by the first catch below.
            Method verifyMethod = LicenseVerifier.class.getDeclaredMethod(b2.a_2.z0(6050909525605871634L, a_2.a), String.class, Callback.class);
            if (verifyMethod.getReturnType() != void.class) {
                Log.e(b2.a_2.z0(6050909555670642706L, a_2.a), b2.a_2.z0(6050909478361231378L, a_2.a));
                return false;
            }
            if (verifyMethod.getParameterTypes().length != 2) {
                Log.e(b2.a_2.z0(6050909220663193618L, a_2.a), b2.a_2.z0(6050909280792735762L, a_2.a));
                return false;
            }
            if (verifyMethod.getParameterTypes()[0] != String.class) {
                Log.e(b2.a_2.z0(6050909040274567186L, a_2.a), b2.a_2.z0(6050908962965155858L, a_2.a));
                return false;
            }

            // بررسی متد onResult در Callback
            Method onResultMethod = Callback.class.getDeclaredMethod(b2.a_2.z0(6050908653727510546L, a_2.a), boolean.class, String.class);
            if (onResultMethod.getReturnType() != void.class) {
                Log.e(b2.a_2.z0(6050908554943262738L, a_2.a), b2.a_2.z0(6050908477633851410L, a_2.a));
                return false;
            }
            if (onResultMethod.getParameterTypes().length != 2) {
                Log.e(b2.a_2.z0(6050908365964701714L, a_2.a), b2.a_2.z0(6050908288655290386L, a_2.a));
                return false;
            }

            Log.d(b2.a_2.z0(6050908056727056402L, a_2.a), b2.a_2.z0(6050908116856598546L, a_2.a));
            return true;
        } catch (NoSuchMethodException e) {
            Log.e(b2.a_2.z0(6050907794734051346L, a_2.a), b2.a_2.z0(6050907717424640018L, a_2.a) + e.getMessage());
            return false;
        } catch (Exception e) {
            Log.e(b2.a_2.z0(6050907631525294098L, a_2.a), b2.a_2.z0(6050907554215882770L, a_2.a) + e.getMessage());
            return false;
        }
    }

    // اعتبارسنجی اولیه
    private static void performIntegrityCheck() {
        // Checks run in order: class integrity (which includes the structure check), method
        // signatures, then the reflection scan. The first failure stops the chain and leaves the
        // flag false.
        try {
            // بررسی یکپارچگی کلاس
            if (!verifyClassIntegrity()) {
                Log.e(b2.a_2.z0(6050904672292827154L, a_2.a), b2.a_2.z0(6050904594983415826L, a_2.a));
                integrityChecked.set(false);
                return;
            }

            // بررسی امضای متد
            if (!verifyMethodSignatures()) {
                Log.e(b2.a_2.z0(6050904272860868626L, a_2.a), b2.a_2.z0(6050904332990410770L, a_2.a));
                integrityChecked.set(false);
                return;
            }

            // تشخیص Reflection
            if (detectReflectionTampering()) {
                Log.e(b2.a_2.z0(6050904015162830866L, a_2.a), b2.a_2.z0(6050903937853419538L, a_2.a));
                integrityChecked.set(false);
                return;
            }

            // The only place the flag becomes true, reached only when all three checks pass
            // without an exception.
            integrityChecked.set(true);
            Log.d(b2.a_2.z0(6050903727400022034L, a_2.a), b2.a_2.z0(6050903787529564178L, a_2.a));
        } catch (Exception e) {
            Log.e(b2.a_2.z0(6050903542716428306L, a_2.a), b2.a_2.z0(6050903465407016978L, a_2.a) + e.getMessage());
            integrityChecked.set(false);
        }
    }

    // متد اصلی
    public static void verify(String licenseKey, final Callback callback) {
        // بررسی یکپارچگی کلاس
        if (!integrityChecked.get()) {
            // Fails synchronously to the caller; the callback is never invoked on this path.
            throw new SecurityException(b2.a_2.z0(6050933422803906578L, a_2.a));
        }

        // جلوگیری از اجرای همزمان
        if (!verificationInProgress.compareAndSet(false, true)) {
            // A second call while a request is pending throws without clearing the flag, because
            // the flag belongs to the running call.
            throw new SecurityException(b2.a_2.z0(6050933156515934226L, a_2.a));
        }

        // تشخیص تغییرات در زمان اجرا
        if (detectRuntimeTampering()) {
            // Releases the claim taken just above before throwing; without this, every later
            // verify would be rejected as already in progress.
            verificationInProgress.set(false);
            throw new SecurityException(b2.a_2.z0(6050932868753125394L, a_2.a));
        }

        // doInBackground runs on a worker thread and onPostExecute on the main thread, so the
        // network call stays off the UI thread and the callback runs on it.
        new AsyncTask<Void, Void, String>() {
            @Override
            public String doInBackground(Void... voids) {
                try {
                    // بررسی یکپارچگی در محل اجرا
                    if (!integrityChecked.get()) {
                        // Returns a constant string instead of a response; onPostExecute rechecks
                        // the same flag, so the callback reports failure.
                        return b2.a_2.z0(6050906287200530450L, a_2.a);
                    }

                    // گرفتن مسیر URL از متد native
                    OkHttpClient client = new OkHttpClient.Builder()
                            .connectTimeout(10, TimeUnit.SECONDS)
                            .readTimeout(10, TimeUnit.SECONDS)
                            .build();

                    // The endpoint URL is fetched from native code on every call.
                    String URL = NativeCore.ActivateSdkLog();

                    // Falls back to a constant when no context is available.
                    String appPackage = SelvoRixCore.getContext() != null ? SelvoRixCore.getContext().getPackageName() : b2.a_2.z0(6050906098221969426L, a_2.a);
                    String appName = getAppName();
                    String deviceId = getDeviceId();

                    Log.i(b2.a_2.z0(6050906012322623506L, a_2.a), b2.a_2.z0(6050905943603146770L, a_2.a) + appPackage + b2.a_2.z0(6050905806164193298L, a_2.a) + appName);

                    // Form fields sent: license key, package, app name or its fallback, device ID,
                    // and the current epoch time in milliseconds as a decimal string.
                    RequestBody requestBody = new FormBody.Builder()
                            .add(b2.a_2.z0(6050905844818898962L, a_2.a), licenseKey)
                            .add(b2.a_2.z0(6050905746034651154L, a_2.a), appPackage)
                            .add(b2.a_2.z0(6050905664430272530L, a_2.a), appName != null ? appName : b2.a_2.z0(6050905703084978194L, a_2.a))
                            .add(b2.a_2.z0(6050905707379945490L, a_2.a), deviceId)
                            .add(b2.a_2.z0(6050905612890664978L, a_2.a), String.valueOf(System.currentTimeMillis()))
                            .build();

                    Request request = new Request.Builder()
                            .url(URL)
                            .post(requestBody)
                            .build();

                    // try-with-resources closes the response. A non-2xx status yields a string
                    // built around the status code, and a network exception yields one built
                    // around its message; both strings are then parsed in onPostExecute, and if a
                    // string is not valid JSON the parse throws and the callback receives false.
                    try (Response response = client.newCall(request).execute()) {
                        if (response.isSuccessful()) {
                            return response.body().string();
                        } else {
                            return b2.a_2.z0(6050905518401384466L, a_2.a) + response.code() + b2.a_2.z0(6050905423912103954L, a_2.a);
                        }
                    } catch (Exception e) {
                        return b2.a_2.z0(6050905436797005842L, a_2.a) + e.getMessage() + b2.a_2.z0(6050905222048641042L, a_2.a);
                    }
                } finally {
                    // Runs whatever the request outcome, and before onPostExecute, so a new verify
                    // can start while the previous callback is still pending.
                    verificationInProgress.set(false);
                }
            }

            @Override
            public void onPostExecute(String result) {
                try {
                    if (!integrityChecked.get()) {
                        callback.onResult(false, b2.a_2.z0(6050905097494589458L, a_2.a));
                        return;
                    }

                    // Expects a JSON object whose status field is compared with a constant. On a
                    // match the success message is a prefix plus another field; otherwise a field
                    // from the response becomes the failure message. A missing field throws
                    // JSONException and falls to the catch below.
                    JSONObject json = new JSONObject(result);
                    if (json.getString(b2.a_2.z0(6050905058839883794L, a_2.a)).equals(b2.a_2.z0(6050905088904654866L, a_2.a))) {
                        callback.onResult(true, b2.a_2.z0(6050904985825439762L, a_2.a) + json.getString(b2.a_2.z0(6050904938580799506L, a_2.a)));
                    } else {
                        callback.onResult(false, json.getString(b2.a_2.z0(6050904831206617106L, a_2.a)));
                    }
                } catch (Exception e) {
                    // Any parse or lookup failure reports false with a constant message rather
                    // than propagating to the main thread.
                    callback.onResult(false, b2.a_2.z0(6050904861271388178L, a_2.a));
                }
            }
        }.execute();
    }
}
