/*
 * Finds, checks and stores licenses for the platform and for individual apps. A platform license
 * text comes from the setup settings, or from a file in the base directory when no setup value is
 * set. It is checked against a public keystore through the de.schlichtherle license library, and a
 * default free license is used when nothing passes. App licenses are six delimited fields,
 * encrypted with a password-based cipher and Base64-encoded by generateAppLicense, then decoded
 * back into a License by verifyAppLicense. Checked licenses, system keys and signatures are
 * cached, and the system key work is done by a SystemKeyGenerator chosen on first use.
 */
package org.prinevik.apps.license;

import de.schlichtherle.license.CipherParam;
import de.schlichtherle.license.KeyStoreParam;
import de.schlichtherle.license.LicenseContent;
import de.schlichtherle.license.LicenseContentException;
import de.schlichtherle.license.LicenseParam;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.spec.AlgorithmParameterSpec;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.prefs.Preferences;

import javax.cache.Cache;
import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;
import org.prinevik.apps.app.model.AppDefinition;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.commons.spring.model.Setting;
import org.prinevik.commons.util.DynamicDataSourceManager;
import org.prinevik.commons.util.LogUtil;
import org.prinevik.commons.util.LongTermCache;
import org.prinevik.commons.util.SetupManager;
import org.prinevik.commons.util.StringUtil;
import org.prinevik.workflow.util.WorkflowUtil;

public class LicenseManager {
    
    /**
     * The license file sits in the setup base directory; readLicenseFromFile and
     * writeLicenseToFile both build the path from this value and LICENSE_FILE.
     */
    protected static final String LICENSE_DIRECTORY = SetupManager.getBaseDirectory();
    protected static final String LICENSE_FILE = "app_license.dat";
    protected static final String PUBLIC_KEYSTORE_FILE = "prinevik_enterprise.pub";
    /**
     * The keystore password, alias and cipher password below are passed to createLicenseParam only
     * by verifyLicense.
     */
    protected static final String PUBLIC_KEYSTORE_PASSWORD = "KEYSTORE_PASSWORD_PLACEHOLDER";
    protected static final String ALIAS = "prinevik_enterprise";
    protected static final String CIPHER_PARAM_PASSWORD = "CIPHER_PASSWORD_PLACEHOLDER";

    /**
     * These markers are matched exactly by verifyLicense, so a pasted license must use the same
     * counts of '=' characters as these two strings, which differ from each other.
     */
    public static final String LICENSE_START = "====LICENSE START====";
    public static final String LICENSE_END = "===LICENSE END=====";
    /**
     * The value of this system property is compared to SystemKeyGeneratorType names ignoring case
     * and surrounding spaces, so " aws " selects the AWS generator.
     */
    public static final String PROPERTY_SYSTEM_KEY_GENERATOR = "wflow.systemkey";

    /**
     * The fallback setting name, used when the generator's own license property name differs from
     * it.
     */
    public static final String SETTING_LICENSE_PROPERTY = "License";

    public static final String DEFAULT_LICENSE_TYPE = "USER";
    public static final String APP_USER_LICENSE_TYPE = "APP_USER";
    public static final String CLUSTER_LICENSE_TYPE = "CLUSTER";
    public static final String CLUSTER_APP_LICENSE_TYPE = "CLUSTER_APP";

    /**
     * The holder and the user amount used by getDefaultLicense when no verified license is
     * available.
     */
    public static final String DEFAULT_LICENSE_HOLDER = "Free";
    public static final Integer DEFAULT_LICENSE_AMOUNT = 3;
    
    /**
     * PASSWORD, SALT and the iteration count of 20 used in encrypt and decrypt must stay identical
     * on both sides, or licenses encrypted earlier can no longer be decrypted.
     */
    private static final char[] PASSWORD = "APP_LICENSE_PASSWORD_PLACEHOLDER".toCharArray();
    private static final byte[] SALT = { (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00 };
    /**
     * The single character with code 167 separates the six app license fields; verifyAppLicense
     * splits on it.
     */
    private static final String LICENSE_DELIMITER = Character.toString ((char) 167);
    /**
     * Expiry dates in app licenses are written and parsed as eight digits: year, month, day.
     */
    private static final String DATE_FORMAT = "yyyyMMdd";
    
    /**
     * These are app license types; isProtectedAppLicense accepts only PROTECTED_APP and
     * PROTECTED_READONLY_APP.
     */
    public static final String COMMUNITY_APP = "community";
    public static final String PROTECTED_APP = "enterprise";
    public static final String PROTECTED_READONLY_APP = "protected";

    /**
     * Set on the first call to getSystemKeyGenerator and reused by every later call.
     */
    private static SystemKeyGenerator systemKeyGenerator = null;

    /**
     * Get system key generator
     * @return
     */
    public static SystemKeyGenerator getSystemKeyGenerator() {
        // The choice is made in three steps: first the system property, then environment probing,
        // then the Default generator.
        if (systemKeyGenerator == null) {
            String systemKeyProperty = System.getProperty(LicenseManager.PROPERTY_SYSTEM_KEY_GENERATOR);
            if (systemKeyProperty != null && !systemKeyProperty.isEmpty()) {
                // The first enum name that matches wins; an unknown value leaves the field null,
                // so probing still runs.
                for (SystemKeyGeneratorType generatorType : SystemKeyGeneratorType.values()) {
                    if (systemKeyProperty.trim().equalsIgnoreCase(generatorType.name())) {
                        systemKeyGenerator = generatorType.getSystemKeyGenerator();
                        break;
                    }
                }
            }
            
            // Generators are probed in enum declaration order, and the first one whose
            // isEnvironmentCompatible returns true is kept.
            if (systemKeyGenerator == null) { // if not set, auto detect based on environment compatibility
                for (SystemKeyGeneratorType generatorType : SystemKeyGeneratorType.values()) {
                    LogUtil.info(LicenseManager.class.getName(), "Detecting environment compatibility for " + generatorType.name());
                    if (generatorType.getSystemKeyGenerator().isEnvironmentCompatible()) {
                        systemKeyGenerator = generatorType.getSystemKeyGenerator();
                        break;
                    }
                }
            }
            
            // Reached only when no generator reports compatibility, so a generator is always
            // returned.
            if (systemKeyGenerator == null) {
                systemKeyGenerator = SystemKeyGeneratorType.Default.getSystemKeyGenerator();
            }
            
            LogUtil.info(LicenseManager.class.getName(), "Using system key generator " + systemKeyGenerator.getClass().getName());
        }
        return systemKeyGenerator;
    }
    
    /**
     * Retrieve license info, from setup or from file
     * @return
     */
    public static License getLicense() {
        License license = null;
        // The setup value takes priority; the file is read only when the setup value is null or
        // blank.
        String licenseInfo = readLicenseFromSetup();
        
        if (licenseInfo == null || licenseInfo.trim().isEmpty()) {
            licenseInfo = readLicenseFromFile();
        }
        
        try {
            if (licenseInfo != null && !licenseInfo.trim().isEmpty()) {
                // verifyLicense returns null when the signature or the content is rejected, and
                // that null leads to the default license below.
                license = verifyLicense(licenseInfo);
            } else {
                if (LogUtil.isDebugEnabled(LicenseManager.class.getName())) {
                    LogUtil.debug(LicenseManager.class.getName(), "License not available");
                }
            }
        } catch (Exception e) {
            // No exception leaves this method: a failure is logged and the default license is
            // returned instead.
            LogUtil.error(LicenseManager.class.getName(), e, "Error verifying license");
        }
        
        if (license == null) {
            if (LogUtil.isDebugEnabled(LicenseManager.class.getName())) {
                LogUtil.debug(LicenseManager.class.getName(), "License not available, generating default");
            }
            license = getDefaultLicense();
        }
        
        if (LogUtil.isDebugEnabled(LicenseManager.class.getName())) {
            LogUtil.debug(LicenseManager.class.getName(), "License: " + license);
        }
        return license;
    }
    
    /**
     * Get default license
     * @return
     */
    public static License getDefaultLicense() {
        // The subject is the current license name, so the default names the same product that a
        // real license must name.
        String licenseName = LicenseInfo.getInstance().getLicenseName();

        License license = new License();
        license.setSubject(licenseName);
        license.setAmount(DEFAULT_LICENSE_AMOUNT);
        license.setType(DEFAULT_LICENSE_TYPE);
        license.setHolder(DEFAULT_LICENSE_HOLDER);
        // Info and signature are empty strings rather than null, so callers can read them without
        // null checks.
        license.setInfo("");
        license.setSignature("");
        
        return license;
    }

    /**
     * Retrieve license info from file
     * @return
     */
    public static String readLicenseFromFile() {
        String licenseInfo = null;
        BufferedReader br = null;
        try {
            String filename = LICENSE_DIRECTORY + "/" + LICENSE_FILE;
            br = new BufferedReader(new FileReader(filename));
            StringBuilder sb = new StringBuilder();
            // Reads in 64-character chunks and appends each one until read signals end of stream.
            char[] buffer = new char[64];
            int len;
            while ((len = br.read(buffer)) > 0) {
                sb.append(buffer, 0, len);
            }
            licenseInfo = sb.toString();
        } catch (FileNotFoundException ex) {
            if (LogUtil.isDebugEnabled(LicenseManager.class.getName())) {
                LogUtil.debug(LicenseManager.class.getName(), "License file "+ LICENSE_FILE +" not found");
            }
        } catch (IOException ex) {
            LogUtil.error(LicenseManager.class.getName(), ex, "Error reading license");
        } finally {
            // Errors on close are ignored, so text that was already read is still returned.
            try {
                if (br != null) {
                    br.close();
                }
            } catch (IOException ex) {
            }
        }
        return licenseInfo;
    }
    
    /**
     * Retrieve license info from setup manager
     * @return
     */
    public static String readLicenseFromSetup() {
        // Needs the Spring application context with a "setupManager" bean, so it cannot run before
        // that context is set up.
        SetupManager setupManager = (SetupManager) WorkflowUtil.getApplicationContext().getBean("setupManager");
        SystemKeyGenerator keyGen = LicenseManager.getSystemKeyGenerator();
        String licensePropertyName = keyGen.getSetupLicensePropertyName();
        String licenseInfo = setupManager.getSettingValue(licensePropertyName);

        // fall back to the default 'License' property
        if (licenseInfo == null && !SETTING_LICENSE_PROPERTY.equals(licensePropertyName)) {
            licenseInfo = setupManager.getSettingValue(SETTING_LICENSE_PROPERTY);
        }
        
        return licenseInfo;
    }

    /**
     * Overwrites the license file with the UTF-8 bytes of the text; unlike the read path,
     * IOException reaches the caller.
     */
    public static void writeLicenseToFile(String licenseInfo) throws IOException {
        FileOutputStream out = null;
        try {
            String filename = LICENSE_DIRECTORY + "/" + LICENSE_FILE;
            out = new FileOutputStream(filename);
            out.write(licenseInfo.getBytes("UTF-8"));
        } finally {
            if (out != null) {
                out.close();
            }
        }
    }
    
    public static void writeLicenseToSetup(String licenseInfo) {
        SetupManager setupManager = (SetupManager) WorkflowUtil.getApplicationContext().getBean("setupManager");
        SystemKeyGenerator keyGen = LicenseManager.getSystemKeyGenerator();
        String licensePropertyName = keyGen.getSetupLicensePropertyName();
        // An existing setting is updated in place, so saving twice does not create a second row
        // for the same property.
        Setting setting = setupManager.getSettingByProperty(licensePropertyName);
        if (setting == null) {
            setting = new Setting();
        }
        setting.setProperty(licensePropertyName);
        setting.setValue(licenseInfo);
        setupManager.saveSetting(setting);

        // also write to the default 'License' property
        if (!SETTING_LICENSE_PROPERTY.equals(licensePropertyName)) {
            Setting defSetting = setupManager.getSettingByProperty(SETTING_LICENSE_PROPERTY);
            if (defSetting == null) {
                defSetting = new Setting();
            }
            defSetting.setProperty(SETTING_LICENSE_PROPERTY);
            defSetting.setValue(licenseInfo);
            setupManager.saveSetting(defSetting);
        }
    }
    
    /**
     * Get license info in object form, using the value in LicenseInfo
     * @return
     */
    public static License verifyLicense(String licenseInfo) {
        License license = null;
        if (licenseInfo != null && !licenseInfo.trim().isEmpty()) {
            License cachedLicense = null;
            // The key uses the untrimmed text, so the same license with different surrounding
            // spaces is checked and cached separately. verifyAppLicense uses the same prefix in
            // the same cache.
            String cacheKey = "licenseInfo_" + licenseInfo;

            LongTermCache cache = (LongTermCache) WorkflowUtil.getApplicationContext().getBean("longTermCache");
            
            // get from cache
            if (cache != null) {
                cachedLicense = (License) cache.getObject(cacheKey);
            }
            
            if (cachedLicense != null) { // use cache
                license = cachedLicense;
            } else { // not in cache, verify
                try {
                    String licenseName = LicenseInfo.getInstance().getLicenseName();
                    // No key password is given because this path only verifies and never signs.
                    LicenseParam licenseParam = createLicenseParam(PUBLIC_KEYSTORE_FILE, ALIAS, PUBLIC_KEYSTORE_PASSWORD, CIPHER_PARAM_PASSWORD, null, licenseName);
                    
                    de.schlichtherle.license.LicenseManager lm = new de.schlichtherle.license.LicenseManager(licenseParam);
                    
                    // convert back to byte from hex
                    licenseInfo = licenseInfo.trim();
                    // The start marker is taken to lead the trimmed text, and the substring keeps
                    // what lies between the markers, so "====LICENSE START====AB12===LICENSE
                    // END=====" gives "AB12".
                    if (licenseInfo.contains(LicenseManager.LICENSE_START) && licenseInfo.indexOf(LicenseManager.LICENSE_END) > 0) {
                    	licenseInfo = licenseInfo.substring(LicenseManager.LICENSE_START.length(), licenseInfo.indexOf(LicenseManager.LICENSE_END)).trim();
                    }
                    // Odd-length or non-hex text throws here; the general catch below logs it and
                    // the result stays null.
                    byte[] licenseBytes = Hex.decodeHex(licenseInfo.toCharArray());

                    // verify the content to get the license data               
                    LicenseContent licenseContent = lm.verify(licenseBytes); // throws exception if the signature is mismatched.

                    license = new License();
                    license.setSubject(licenseContent.getSubject());
                    license.setType(licenseContent.getConsumerType());
                    license.setAmount(licenseContent.getConsumerAmount());
                    license.setInfo(licenseContent.getInfo());
                    license.setExpiry(licenseContent.getNotAfter());
                    // "CN=" is removed wherever it occurs in the holder's distinguished name, so
                    // "CN=Example" becomes "Example".
                    String holder = licenseContent.getHolder().getName();
                    if (holder != null && !holder.isEmpty()) {
                        holder = holder.replaceAll("CN=", "");
                    }
                    license.setHolder(holder);
                    // The extra field carries the licensed system key as a String; any other type
                    // would fail this cast and be logged as an error.
                    license.setSignature((String) licenseContent.getExtra());
                } catch (LicenseContentException ex) {
                    LogUtil.warn(LicenseManager.class.getName(), "Invalid license");
                } catch (Exception ex) {
                    LogUtil.error(LicenseManager.class.getName(), ex, "Error verifying license");
                }

                // store in cache
                if (cache != null && license != null) {
                    cache.putObject(cacheKey, license);
                }
            }
        }
        return license;
    }
    
    /**
     * Builds the three parameter objects the license library needs; the keystore is opened from
     * the classpath root each time the library asks for its stream.
     */
    protected static LicenseParam createLicenseParam(
                final String keystoreFilename, final String alias, final String keystorePassword, final String cipherParamPassword, final String keyPassword, final String appName) {

        KeyStoreParam keyStoreParam = new KeyStoreParam() {
            public InputStream getStream() throws IOException {
                // The leading "/" makes the resource name absolute, so the file is looked up at
                // the classpath root and not relative to this package.
                String resourceName = "/" + keystoreFilename;
                InputStream in = this.getClass().getResourceAsStream(resourceName);
                if (in == null) {
                    System.err.println("Could not load file: " + resourceName);
                    throw new FileNotFoundException(resourceName);
                }
                return in;
            }

            public String getAlias() {
                return alias;
            }

            public String getStorePwd() {
                return keystorePassword;
            }

            public String getKeyPwd() {
                return keyPassword;
            }
        };
        CipherParam cipherParam = new CipherParam() {
            public String getKeyPwd() {
                return cipherParamPassword;
            }
        };
        
        LicenseParam licenseParam = new LicenseParam() {
            public String getSubject() {
                return appName;
            }

            // No preferences node is supplied; verifyLicense passes the license bytes straight to
            // verify instead of installing them.
            public Preferences getPreferences() {
                return null;
            }

            public KeyStoreParam getKeyStoreParam() {
                return keyStoreParam;
            }

            public CipherParam getCipherParam() {
                return cipherParam;
            }
        };
        
        return licenseParam;
    }

    /**
     * Validate given system key
     *
     * @param systemKey
     * @return
     */
    public static boolean isSystemKeyValid(String systemKey) {
        // Validity is decided entirely by the chosen generator.
        SystemKeyGenerator keyGen = getSystemKeyGenerator();
        boolean isValid = keyGen.isSystemKeyValid(systemKey);
        
        return isValid;
    }

    /**
     * Check if license has expired
     * @param license
     * @return 
     */
    public static boolean isLicenseExpired(License license) {
        // A license with no expiry never expires.
        boolean expired = false;
        
        Date expiry = license.getExpiry();
        if (expiry != null) {
            Date date = new Date();
            // The check is strictly after, so a license is still valid at the exact instant of its
            // expiry.
            expired = date.after(expiry);
        }
        
        return expired;
    }
    
    /**
     * Get system key for current database
     *
     * @return
     */
    public static String getSystemKey() {
        String currentProfile = DynamicDataSourceManager.getCurrentProfile();
        return getSystemKey(currentProfile);
    }
    
    /**
     * Get system key for the given profile, from the cache or from the system key generator
     *
     * @param profile
     * @return
     */
    public static String getSystemKey(String profile) {
        String cachedValue = null;
        // Each profile has its own entry, so the profile "default" is cached under
        // "systemKey_default".
        String cacheKey = "systemKey_"+profile;

        if (LogUtil.isDebugEnabled(LicenseManager.class.getName())) 
            LogUtil.debug(LicenseManager.class.getName(), "Reading cache for system key "+cacheKey);
        
        // get from cache
        Cache cache = AppUtil.getCache("org.prinevik.cache.SETUP_CACHE");
        // When the setup cache is absent, the key is generated again on every call.
        if (cache != null) {
            cachedValue = (String)cache.get(cacheKey);
        }
        
        String systemKey;
        if (cachedValue != null) {
            systemKey = cachedValue;
            
            if (LogUtil.isDebugEnabled(LicenseManager.class.getName())) 
                    LogUtil.debug(LicenseManager.class.getName(), "Using cached system key  "+systemKey);
        } else {
            SystemKeyGenerator keyGen = getSystemKeyGenerator();
            systemKey = keyGen.generateSystemKey(profile);
            
            // store in cache
            if (cache != null && systemKey != null) {
                cache.put(cacheKey, systemKey);
                
                if (LogUtil.isDebugEnabled(LicenseManager.class.getName())) 
                    LogUtil.debug(LicenseManager.class.getName(), "Stored in cache for system key  "+systemKey);
                
            }
        }
        
        return systemKey;
    }
    
    /**
     * Generates signature using current database ID + MAC address from the first viable network interface
     * @return 
     */
    public static String getSignature() {
        // The profile plus ";" is both the seed of the signature and part of the cache key, so
        // profile "default" uses the key "sig_default;".
        String signature = DynamicDataSourceManager.getCurrentProfile() + ";";
        String cachedValue = null;
        String cacheKey = "sig_"+signature;

        if (LogUtil.isDebugEnabled(LicenseManager.class.getName())) {
            LogUtil.debug(LicenseManager.class.getName(), "Reading cache for signature key "+cacheKey);
        }
        
        // get from cache
        Cache cache = AppUtil.getCache("org.prinevik.cache.SETUP_CACHE");
        if (cache != null) {
            cachedValue = (String)cache.get(cacheKey);
        }
        
        if (cachedValue != null) {
            signature = cachedValue;
            
            if (LogUtil.isDebugEnabled(LicenseManager.class.getName())) {
                LogUtil.debug(LicenseManager.class.getName(), "Using cached signature  "+signature);
            }
        } else {
            try {
                // find the first MAC address available
                Enumeration e = NetworkInterface.getNetworkInterfaces();

                byte[] address = null;
                // Interfaces with no hardware address, which return null or an empty array, are
                // skipped until one with bytes is found or none are left.
                while ((address == null || address.length == 0) && e.hasMoreElements()) {
                    NetworkInterface ni = (NetworkInterface)e.nextElement();
                    address = ni.getHardwareAddress();
                }

                if (address != null) {
                    // The raw address bytes become characters through the platform default charset
                    // before hashing.
                    signature += new String(address);
                }

                // The result is an MD5 hex digest of the profile, ";" and the address. If listing
                // the interfaces throws, the unhashed "profile;" string is returned and cached
                // instead.
                signature = StringUtil.md5Base16(signature);
            } catch (SocketException ex) {
                LogUtil.error(LicenseManager.class.getName(), ex,"");
            }
            
            if (LogUtil.isDebugEnabled(LicenseManager.class.getName())) {
                LogUtil.debug(LicenseManager.class.getName(), "Generated signature  "+signature);
            }
            
            // store in cache
            if (cache != null && signature != null) {
                cache.put(cacheKey, signature);

                if (LogUtil.isDebugEnabled(LicenseManager.class.getName())) {
                    LogUtil.debug(LicenseManager.class.getName(), "Stored in cache for signature  "+signature);
                }
            }
        }
        
        return signature;
    }
    
    /**
     * Generate application license
     * @param license
     * @return
     * @throws org.prinevik.apps.license.LicenseException
     */
    public static String generateAppLicense(License license) throws LicenseException {
        String appId = license.getSubject();
        String holder = license.getHolder();
        String type = license.getType();
        String systemKey = license.getSignature();
        String expiry = "";
        Date expiryDate = license.getExpiry();
        if (expiryDate != null) {
            // The expiry is written as eight digits, or as an empty field when the license has no
            // expiry.
            SimpleDateFormat formatter = new SimpleDateFormat(LicenseManager.DATE_FORMAT);
            expiry = formatter.format(expiryDate);
        }
        String info = license.getInfo();
        
        // Field order here must match the token indexes in verifyAppLicense. Null fields become
        // the text "null". For subject app1, holder H, type enterprise, key K, no expiry and empty
        // info, the six fields are app1, H, enterprise, K, an empty field and another empty field.
        String licenseInfo = appId + LICENSE_DELIMITER + holder + LICENSE_DELIMITER + type + LICENSE_DELIMITER + systemKey + LICENSE_DELIMITER + expiry + LICENSE_DELIMITER + info;
        
        if (LogUtil.isDebugEnabled(LicenseManager.class.getName())) {
            LogUtil.debug(LicenseManager.class.getName(), "Generated app license info: " + licenseInfo);
        }
        
        String encryptedLicense = encrypt(licenseInfo);
        
        return encryptedLicense;
    }
    
    /**
     * Verify the integrity of the app licence given
     * @param licenseInfo
     * @return
     */
    public static License verifyAppLicense(String licenseInfo) {
        // Unlike verifyLicense, the text is not trimmed. It shares the cache and key prefix with
        // verifyLicense, so a string cached by either method is returned by both.
        License license = null;
        if (licenseInfo != null && !licenseInfo.isEmpty()) {
            License cachedLicense = null;
            String cacheKey = "licenseInfo_"+licenseInfo;

            LongTermCache cache = (LongTermCache) WorkflowUtil.getApplicationContext().getBean("longTermCache");

            // get from cache
            if (cache != null) {
                cachedLicense = (License) cache.getObject(cacheKey);
            }

            if (cachedLicense != null) { // use cache
                license = cachedLicense;
            } else { // not in cache, verify
                try {
                    String decryptedLicense = decrypt(licenseInfo);
                    // The character with code 65533 is also accepted as a separator, and a run of
                    // several counts as one.
                    String LICENSE_SECONDARY_DELIMITER = Character.toString ((char) 65533);
                    String regex = LicenseManager.LICENSE_DELIMITER+"|"+LICENSE_SECONDARY_DELIMITER+"+";
                    // The -1 limit keeps trailing empty strings, so an empty expiry and empty info
                    // still yield six tokens.
                    String[] tokens = decryptedLicense.split(regex, -1);

                    // Text with fewer than four fields throws an index error here; it is caught
                    // below and null is returned.
                    String appId = tokens[0];
                    String holder = tokens[1];
                    String type = tokens[2];
                    String systemKey = tokens[3];
                    String expiry = tokens.length >= 5 ? tokens[4] : null;

                    Date expiryDate = null;
                    if (expiry != null && !expiry.isEmpty()) {
                        try {
                            SimpleDateFormat formatter = new SimpleDateFormat(LicenseManager.DATE_FORMAT);
                            // If parsing fails, the error is logged and the license is still built
                            // with a null expiry, which isLicenseExpired treats as never expiring.
                            expiryDate = formatter.parse(expiry);
                            
                            // set to the end of the day
                            Calendar cal = Calendar.getInstance();
                            // The parsed date falls at midnight; moving it to 23:59:59 keeps the
                            // license valid through the whole expiry day.
                            cal.setTime(expiryDate);
                            cal.set(Calendar.HOUR_OF_DAY, 23);
                            cal.set(Calendar.MINUTE, 59);
                            cal.set(Calendar.SECOND, 59);
                            cal.set(Calendar.MILLISECOND, 0);
                            expiryDate = cal.getTime();
                        } catch (Exception de) {
                            LogUtil.error(LicenseManager.class.getName(), de, "Invalid expiry date "+expiry);
                        }
                    }
                    // Info is optional, and any tokens after the sixth are ignored.
                    String info = tokens.length >= 6 ? tokens[5] : null;

                    license = new License();
                    license.setSubject(appId);
                    license.setHolder(holder);
                    license.setType(type);
                    license.setSignature(systemKey);
                    license.setExpiry(expiryDate);
                    license.setInfo(info);

                } catch (Exception ex) {
                    LogUtil.error(LicenseManager.class.getName(), ex, "");
                }

                // store in cache
                if (cache != null && license != null) {
                    cache.putObject(cacheKey, license);
                }
            }
        }
        return license;
    }

    /**
     * Check if the app is protected by its license
     *
     * @param appDef
     * @return
     */
    public static boolean isProtectedApp(AppDefinition appDef) {
        // An app without license text gets null from verifyAppLicense and so counts as not
        // protected.
        String licenseInfo = appDef.getLicense();
        License appLicense = LicenseManager.verifyAppLicense(licenseInfo);
        boolean result = isProtectedAppLicense(appLicense);
        return result;
    }
    

    /**
     * Check if it's a protected app license
     *
     * @param appLicense
     * @return
     */
    public static boolean isProtectedAppLicense(License appLicense) {
        // Both the editable and the read-only protected types count as protected; the community
        // type and any other value do not.
        boolean result = (appLicense != null && (PROTECTED_APP.equals(appLicense.getType()) || PROTECTED_READONLY_APP.equals(appLicense.getType())));
        return result;
    }
    
    /**
     * Check if it's a protected read-only app
     * @param appLicense
     * @return 
     */
    public static boolean isProtectedReadOnlyAppLicense(License appLicense) {
        boolean result = (appLicense != null && PROTECTED_READONLY_APP.equals(appLicense.getType()));
        return result;
    }

    public static String encrypt(String value) throws LicenseException {
        // Null or empty input is returned unchanged rather than encrypted.
        if (value == null || value.isEmpty()) {
            return value;
        }
        String result = null;
        try {
            // Create the key
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
            // A new key and cipher are built on each call, so no cipher state is shared between
            // calls.
            SecretKey key = keyFactory.generateSecret(new PBEKeySpec(PASSWORD));
            Cipher pbeCipher = Cipher.getInstance("PBEWithMD5AndDES");

            // Prepare the parameter to the ciphers
            AlgorithmParameterSpec paramSpec = new PBEParameterSpec(SALT, 20);

            // Encrypt the cleartext
            pbeCipher.init(Cipher.ENCRYPT_MODE, key, paramSpec);
            // The text is encrypted as UTF-8 bytes and the ciphertext is returned as Base64 text,
            // the form stored in app definitions.
            result = base64Encode(pbeCipher.doFinal(value.getBytes("UTF-8")));
            
            if (LogUtil.isDebugEnabled(LicenseManager.class.getName())) {
                LogUtil.debug(LicenseManager.class.getName(), "Encrypted app license: "+result);
            }
            
            return result;
        } catch (Exception ex) {
            // Any cryptographic or encoding failure reaches the caller wrapped in
            // LicenseException.
            throw new LicenseException(ex);
        }
    }

    private static String base64Encode(byte[] bytes) {
        return Base64.encodeBase64String(bytes);
    }

    /**
     * Reverses encrypt using the same algorithm, password, salt and iteration count; null or empty
     * input is returned unchanged.
     */
    public static String decrypt(String value) throws LicenseException {
        if (value == null || value.isEmpty()) {
            return value;
        }
        String result = null;
        try {
            // Create the key
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
            SecretKey key = keyFactory.generateSecret(new PBEKeySpec(PASSWORD));
            Cipher pbeCipher = Cipher.getInstance("PBEWithMD5AndDES");

            // Prepare the parameter to the ciphers
            AlgorithmParameterSpec paramSpec = new PBEParameterSpec(SALT, 20);

            // Decrypt the ciphertext
            pbeCipher.init(Cipher.DECRYPT_MODE, key, paramSpec);
            // Base64 is decoded first and the result is decrypted to UTF-8 text; text that was not
            // produced by encrypt typically fails here and is wrapped in LicenseException.
            result = new String(pbeCipher.doFinal(base64Decode(value)), "UTF-8");
            
            if (LogUtil.isDebugEnabled(LicenseManager.class.getName())) {
                LogUtil.debug(LicenseManager.class.getName(), "Decrypted app license: "+result);
            }
            
            return result;
        } catch (Exception ex) {
            throw new LicenseException(ex);
        }
    }

    private static byte[] base64Decode(String property) throws IOException {
        return Base64.decodeBase64(property);
    }

}
