package com.dalvinex.detreclib;

import Jama.Matrix;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.support.annotation.RequiresApi;
import android.util.Log;

import com.dalvinex.ver_id.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.security.auth.x500.X500Principal;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DetRecLib
{
	// Holds a reference to the application context.
	private static Context context = null;
	// Points to the dir in the private file directory where all jni related assets content will reside
	protected static File storageDir = null;
	// True if initialize() was called successfully
	private static boolean mInitialized = false;
	// Protected constructor, the class is used through its static members
	protected DetRecLib() {};
	
	private static String apiKey = null;
	
	// Maps storing strings, booleans and integers for constants stored in the xml config files and accessible to native code
	protected static Map<String, String> stringConfig = null;
	protected static Map<String, Integer> integerConfig = null;
	protected static Map<String, Boolean> booleanConfig = null;
	protected static Map<String, String[]> stringArrayConfig = null;

	// Smile Detection variables
	protected static boolean smileDetectionEnabled = false;
	protected static float smileDetectionThreshold = 0;
	protected static boolean useOpenCvSmileDetection = false;

	// Landmark tracking quality threshold read from the config
	public static float face_quality_threshold = 0;

	// Image Cropping Variables
	protected static float imageCropAreaMultiplier = 1f;

	// **********************************************************************************************************************
	// Data encryption using keys held in the AndroidKeyStore
	// **********************************************************************************************************************

	// Security variables
	private static KeyStore keyStore = null;
	protected static HashMap<String, SecretKey> secretKeyCache = new HashMap<String, SecretKey>();

	static {
		// gnustl_shared is loaded before detrec, which links against that shared C++ runtime;
		// reversing the order makes loading detrec fail.
		System.loadLibrary("gnustl_shared");
		System.loadLibrary("detrec");
		// If this fails, keyStore stays null, and every keystore call below then throws
		// NullPointerException unless the alias takes the "No Encryption" path.
		try {
			// Instantiate AndroidKeyStore for encryption usage
			keyStore = KeyStore.getInstance("AndroidKeyStore");
			// Get the keyStore file
			keyStore.load(null);
		} catch (Exception e) {
			Log.e("DetRecLib", "Cannot instantiate AndroidKeyStore");
		}
		// Start a thread to redirect stderr output to logcat
		Thread t = new Thread() {
			@Override
			public void run() {
				nativePipeSTDERRToLogcat();
			}
		};
		t.start();
	}

	// Private native method for redirecting output to logcat
	private static native void nativePipeSTDERRToLogcat();

	// Private static native method declarations
	private static native void destroyContextJNI();
	/**
	 * Arguments are positional and must match the native signature exactly in count, order and
	 * type; the labels at the call site are the only cross-check.
	 */
	private static native void initializeContextJNI(String keysDirPath, String keysCustomDirPath, String keysCustomModelName,
													String databasePath, String encryptionKeyAlias, int matrixTemplateVersion,
													int detectorVersion, int eyeDetectionVariant,
									   				float minFaceSize, float minCroppedFaceSize,
													int rollVariantThorough, int rollVariantFast, int yawVariantThorough,
													int yawVariantFast, float boxConfidenceThreshold, float qualityThreshold,
													float landmarkTrackingQualityThreshold, boolean forceVgaConversion,
													boolean attemptMultiThreading, String path, String jniLogsLevel, int jniLogsFileMax,
													boolean normalizeCoordinates, int securityLevel,
									  	 			int subjectFaceSuggestionAccuracy,
									  				boolean authenticateFilteredByDetectedSubject, float recognitionThresholds[],
													float authenticationThresholds[], boolean detectSmile, int yawPitchVariant,
													int lightingCompensation, int lightingConditionsTestMatrix, int poseCompensation,
													float authenticaionThresholdIDCard);
	protected static native int detectFacesJNI(String imageFile, String cameraModel, Object[] facesToBeMatched, Object[] outFaces, int maxFaceCount, int orientation, boolean useDeviceSkinTone, boolean trackingMode, boolean useMKLayers);
	protected static native int detectFacesWithDataJNI(byte data[], int dataWidth, int dataHeight, int orientation, Object[] facesToBeMatched, Object[] outFaces, int maxFaceCount, boolean useDeviceSkinTone, boolean trackingMode, boolean useMKLayers);
	protected static native int detectFacesWithDataReducedJNI(byte data[], int dataWidth, int dataHeight, int orientation, Object[] facesToBeMatched, Object[] outFaces, int maxFaceCount, int cropX, int cropY, int cropWidth, int cropHeight, int trackedFacePreviousImageIdx, boolean useDeviceSkinTone, boolean trackingMode);
	protected static native int detectFacesWithTrickleJNI(String imageFile, String trickleFilename, Object[] facesToBeMatched, int orientation, Object messenger);
	protected static native int detectFacesWithTrickleUsingCallbackJNI(String imageFile, String trickleFilename, Object[] facesToBeMatched, int orientation, Object faceInformationCallback);
	protected static native void outputDebugImagesForFaceJNI(byte data[], int dataWidth, int dataHeight, int orientation, long faceTemplateHandle, int mode, String directory, String prefix);
	protected static native int getFBFacesFromBinaryTemplateJNI(byte[] binaryFaceTemplate, Object[] facesToBeMatched);
	protected static native byte[] extractBinaryFaceTemplateJNI(long faceTemplateHandle);
	protected static native int convertBinaryFaceTemplateJNI(byte binaryFaceTemplate[], Object[] facesToBeConverted);
	protected static native void loadFaceJNI(long faceHandle, Object[] face);
	protected static native void deleteFaceJNI(long faceHandle);
	protected static native void deleteFacesJNI(long faceHandles[]);
	protected static native int getSecurityLevelJNI();
	protected static native void setSecurityLevelJNI(int securityLevel);
	protected static native float[] getTemplateForFaceJNI(long faceHandle);
	protected static native void tagFaceJNI(long faceHandle, String subjectName);
	protected static native boolean pollBackgroundProcessingByFaceIdJNI(long faceId, Object[] face);
	protected static native void deleteSubjectJNI(String subjectName);
	protected static native int getAllSubjectNamesJNI(Object[] subjectNames);
	protected static native int getAllRegisteredFacesForSubjectJNI(String subjectName, Object[] faces);
	protected static native void authenticateFaceToSubjectJNI(long testFaceHandle, String subjectName, Object faceInformationCallback);
	protected static native String suggestSubjectJNI(long faceTemplateHandle);

	public static String getApiKey() {
		return apiKey;
	}

	/** Initializes the native detreclib library
	 *
	 * @param appContext Application object
	
	 */
	public static void initialize(Context appContext, File privateFileDirectory) throws java.io.FileNotFoundException, SQLiteException, IOException, OutOfMemoryError, Exception, Error
	{
		// Defaults to the FotoTiger config and keeps the existing recognition database.
		initialize(appContext, privateFileDirectory, "FotoTiger", false);
	}

	/** Initializes the native detreclib library, use this signature from java to initialize
	 *
	 * @param appContext Application object
	 */
	public static void initialize(Context appContext, File privateFileDirectory, String xmlConfigType, boolean resetDatabase) throws java.io.FileNotFoundException, SQLiteException, IOException, OutOfMemoryError, Exception, Error
	{
		// A second call returns without re-reading config, even with a different config type or
		// resetDatabase. The flag is set only at the end, so a call that threw can be retried.
		if(mInitialized)
		{
			Log.w("DetRecLib", "initialize() was already called before - can only be called once");
			return;
		}

		// Get a handle to the context and resources of our application
		context = appContext.getApplicationContext();
		storageDir = privateFileDirectory;
		apiKey = context.getPackageName();

		Resources res = appContext.getResources();
		XmlResourceParser p = null;

		// Matching is case-sensitive and covers only the listed spellings. A null config type
		// throws NullPointerException from the String switch.
		switch (xmlConfigType) {
			case "fototiger":
			case "FotoTiger":
				p = res.getXml(R.xml.config_fototiger);
				break;
			case "verid":
			case "ver-id":
			case "VerID":
			case "Ver-ID":
				p = res.getXml(R.xml.config_verid);
				break;
			default:
				throw new java.io.FileNotFoundException("Config type passed not valid: "+xmlConfigType);
		}
		// A parse failure throws before any directory is created or native state is touched.
		if(!parseConfigXML(p)) throw new FileNotFoundException("Error parsing config type: "+xmlConfigType);

		// Initializes assets into the resource's context's private file directory
		initializeAssets(appContext, storageDir, resetDatabase);

		// Convert recognition_thresholds/authentication_thresholds from pre-val xml file into an array of Floats
		float[] recognition_thresholds = new float[stringArrayConfig.get("recognition_thresholds").length];
		for (int i=0; i<stringArrayConfig.get("recognition_thresholds").length; i++) {
			recognition_thresholds[i] = Float.parseFloat(stringArrayConfig.get("recognition_thresholds")[i]);
		}
		float[] authentication_thresholds = new float[stringArrayConfig.get("authentication_thresholds").length];
		for (int i=0; i<stringArrayConfig.get("authentication_thresholds").length; i++) {
			authentication_thresholds[i] = Float.parseFloat(stringArrayConfig.get("authentication_thresholds")[i]);
		}

		Log.i("DetRecLib", "Current OS version detected as: " + Integer.toString(android.os.Build.VERSION.SDK_INT));

		// Determine the encryption key and alias based on OS version
		String goodKeyAlias;

		// First check the flag for disabling encryption
		ApplicationInfo ai = appContext.getPackageManager().getApplicationInfo(appContext.getPackageName(), PackageManager.GET_META_DATA);
		Bundle aBundle = ai.metaData;
		boolean enableEncryption = true;
		if (aBundle != null) {
			// Encryption is disabled only when the manifest meta-data flag is present and true. A
			// missing meta-data bundle leaves it enabled.
			if (aBundle.containsKey("com.dalvinex.verid.disableStorageEncryption")) {
				enableEncryption = !aBundle.getBoolean("com.dalvinex.verid.disableStorageEncryption", false);
			}
		}

		if (enableEncryption) {
			// Encryption is enabled
			// Check if the current OS build version is >= 23 in which case
			// preferred security key is AES/GCM/NoPadding.

			if (android.os.Build.VERSION.SDK_INT >= 23) {
				// The alias text itself selects the algorithm later: encryptData, decryptData and
				// createKey test it with contains(). The configured alias must contain one of
				// "AES/GCM/NoPadding", "RSA/ECB/PKCS1Padding" or "RSA/ECB/NoPadding".
				goodKeyAlias = stringConfig.get("current_encryption_key_alias_2");
			}
			// Check if the current OS build version is >= 18
			// in order to generate a public/private keypair.
			else if (android.os.Build.VERSION.SDK_INT >= 18) {
				// Use the 3rd configured key alias
				goodKeyAlias = stringConfig.get("current_encryption_key_alias_3");
			}
			else {
				// This literal is matched by substring in keyExists, createKey, encryptData and
				// decryptData, so its spelling must stay identical everywhere.
				goodKeyAlias = "No Encryption";
			} // End if-else for OS >= 23, >= 18 and others
		} // End if (enableEncryption)
		else {
			goodKeyAlias = "No Encryption";
		} // End if-else (enableEncryption)

		// Call the init function for the JNI part of the library
		initializeContextJNI(
				storageDir.toString(),                  // Keys dir
				storageDir.toString(),                  // Shared data dir
				"VerIDModels",                                                  // Models dir name
				stringConfig.get("jni_db_path_name") + "/" + stringConfig.get("jni_rec_db_name"),
				goodKeyAlias,   // Encryption key
				integerConfig.get("matrix_template_version"),                  // templateVersion
				integerConfig.get("detector_version"),                         // detectorVersion
				integerConfig.get("eye_detection_variant"),                    // eyeDetectionVersion
				Float.valueOf(stringConfig.get("detection_size_range")),                  // minFaceSize
				Float.valueOf(stringConfig.get("detection_size_range_cropped")),           // minCroppedFaceSize
				integerConfig.get("detection_roll_range_large"),               // rollVariantThorough
				integerConfig.get("detection_roll_range_small"),               // rollVariantFast
				integerConfig.get("detection_yaw_range_large"),                // yawVariantThorough
				integerConfig.get("detection_yaw_range_small"),                // yawVariantFast
				Float.valueOf(stringConfig.get("detection_confidence_threshold")),         // boxConfidenceThreshold
				Float.valueOf(stringConfig.get("quality_threshold")),                      // qualityThreshold
				Float.valueOf(stringConfig.get("landmark_tracking_quality_threshold")),    // landmarkTrackingQualityThreshold
				booleanConfig.get("force_grayscale_conversion"),                // forceVgaConversion
				booleanConfig.get("attempt_multi_threading"),                 // attemptMultiThreading
				stringConfig.get("jni_logs_path_name"),                                   // logPath
				stringConfig.get("jni_logs_level"),                                       // jniLogsLevel
				integerConfig.get("jni_logs_file_max"),                        // jniLogsFilesMax
				booleanConfig.get("normalize_face_coordinates"),               // normalizeCoordinates
				integerConfig.get("default_security_level"),                   // securityLevel
				integerConfig.get("default_subject_suggestion_accuracy"),      // subjectFaceSuggestionAccuracy
				booleanConfig.get("perform_authentication_using_subject_template"), // authenticateFilteredByDetectedSubject
				recognition_thresholds,
				authentication_thresholds,
				booleanConfig.get("detect_smile"),                               // detectSmile
				integerConfig.get("yaw_pitch_variant"),                        // yawPitchVariant
				integerConfig.get("lighting_compensation"),                    // lightingCompensation
				integerConfig.get("lighting_matrix"),                          // lightingConditionsTestMatrix
				integerConfig.get("pose_compensation"),                        // poseCompensation
				Float.valueOf(stringConfig.get("authentication_threshold_ID_card"))       //authenticaionThresholdIDCard
		);

		// Assign values from xml to Smile Detection variables
		smileDetectionEnabled = booleanConfig.get("detect_smile");
		useOpenCvSmileDetection = booleanConfig.get("use_opencv_smile_detection");
		// Only one threshold is kept, chosen by use_opencv_smile_detection; the other config value
		// is ignored.
		smileDetectionThreshold = (useOpenCvSmileDetection != false ? Float.valueOf(stringConfig.get("smile_detection_threshold_open_cv")) : Float.valueOf(stringConfig.get("smile_detection_threshold_mouth_curve")));
		// Assign the landmark tracking quality threshold from xml
		face_quality_threshold = Float.valueOf(stringConfig.get("landmark_tracking_quality_threshold"));
		// Assign values from xml to Image Cropping Variables
		imageCropAreaMultiplier = Float.valueOf(stringConfig.get("image_crop_area_multiplier"));

		// Lock the flag for the initialization
		mInitialized = true;
	}

	public static boolean isInitialized() {
		return mInitialized;
	}

	/**
	 * Returns a String holding the path to the directory where JNI log files 
	 * reside after LibDetRecLib is initialized.
	 * 
	 * @param appContext
	 *            A reference to the current {@link Context} object
	 * @return A {@link String} object holding the location of the directory 
	 * 	for LibDetRecLib's JNI log files.
	 * @throws Exception if initialize() hasn't been called
	 */
	public static String getLogFilesDir(Context appContext) throws Exception, Error {
		// Also relies on stringConfig, which exists only after a successful initialize().
		if(!mInitialized) throw new Exception("Must call initialize() before call to getLogFilesDir()");
		appContext.getResources();
		final String logFileDir = stringConfig.get("jni_logs_path_name");
		return (new File(storageDir, logFileDir)).toString();
	}
	
	// Helper function to parse my own config xml
	static private boolean parseConfigXML(XmlResourceParser p) {

		// Initial capacity of the maps
		final int LENGTH = 200;
		// Create the HashMaps sized at LENGTH
		stringConfig = new HashMap<String, String>(LENGTH);
		integerConfig = new HashMap<String, Integer>(LENGTH);
		booleanConfig = new HashMap<String, Boolean>(LENGTH);
		stringArrayConfig = new HashMap<String, String[]>(LENGTH);

		try {
			// Each config element is recognised by the event right after its start tag. TEXT means
			// a scalar value; START_TAG means a string-array whose first item has begun. Elements
			// with neither are skipped.
			while ( p.next() != XmlPullParser.END_DOCUMENT ) {
				// If the tag is of either string, bool or integer type, parse it
				if ( p.getEventType() == XmlPullParser.START_TAG) {
					String currentTag = p.getName();
					if (!currentTag.equals("resources")) {
						String currentAttributeValue = p.getAttributeValue(null, "name");
						// This advance is what lets the next event show whether the element holds
						// text or child items.
						p.next();
						if ( p.getEventType() == XmlPullParser.TEXT ) {
							switch (currentTag) {
								case "string":
									stringConfig.put(currentAttributeValue, p.getText());
									break;
								case "integer":
									// A non-integer value throws NumberFormatException, which is
									// not caught here and propagates out of initialize().
									integerConfig.put(currentAttributeValue, Integer.valueOf(p.getText()));
									break;
								case "bool":
									// Boolean.valueOf yields true only for "true" (any case).
									// Every other text becomes false without error.
									booleanConfig.put(currentAttributeValue, Boolean.valueOf(p.getText()));
									break;
							}
						} else if (p.getEventType() == XmlPullParser.START_TAG) {
							switch (currentTag) {
								case "string-array":
									// The parser is positioned on the first item's start tag.
									// parseStringArray consumes up to the array's end tag, so the
									// outer loop continues after the whole array.
									String [] value = parseStringArray(p);
									stringArrayConfig.put(currentAttributeValue, value);
									break;
							}
						} // end if-else multiple event types
					} // end if (not "resources")
				} // end if Tag
			} // end while
		} catch (XmlPullParserException e) {
			Log.e("DetRecLib", "XML parse error");
			return false;
		} catch (IOException e) {
			Log.e("DetRecLib", "XML parse error");
			return false;
		}

		return true;
	}

	// Helpful function to retrieve the array of strings from a string-array in the custom xml
	static private String [] parseStringArray(XmlResourceParser p) throws XmlPullParserException, IOException{
		// Fixed buffer: an array with more than 1000 items throws ArrayIndexOutOfBoundsException.
		final int LENGTH = 1000;
		String [] stringArray = new String[LENGTH];

		int i = 0;
		// The loop stops at the first END_TAG it sees. The inner next() skips each item's own end
		// tag, so only the array's end tag ends the loop. An item with no text ends the array
		// early.
		while (p.next() != XmlPullParser.END_TAG) {
			if(p.getEventType() == XmlPullParser.TEXT) {
				stringArray[i++] = p.getText();
				p.next();
			}
		}
		// The result is trimmed to the items read. For example, 3 items give a length-3 array.
		return Arrays.copyOfRange(stringArray, 0, i);
	}

	// Helper function to initialize assets into a specific dir
	static private void initializeAssets (Context appContext, File filesDir, boolean resetDatabase) throws IOException{
		Log.d("DetRecLib","Starting assets initialization."); // Informative message

		appContext.getResources();

		File rootFilePath = null;

		// Create the full path to the logs dir
		String logsDirPath = stringConfig.get("jni_logs_path_name");

		// Conditional to check if logs dir is absolute or relative
		if ((""+logsDirPath.charAt(0)).equals("/")) {
			rootFilePath = new File (logsDirPath);
		} else {
			rootFilePath = new File(filesDir, logsDirPath);
		}
		// mkdirs() returns false when the directory already exists, so this throws only if the
		// path neither was created nor is a directory.
		if (!rootFilePath.mkdirs() && !rootFilePath.isDirectory()) throw new IOException("JNI logs dir cannot be created in private file directory.");

		// Create the full path to the DBs dir
		String dbDirPath = stringConfig.get("jni_db_path_name");

		// Conditional to check if DBs dir is absolute or relative
		if ((""+dbDirPath.charAt(0)).equals("/")) {
			rootFilePath = new File (dbDirPath);
		} else {
			rootFilePath = new File(filesDir, dbDirPath);
		}
		if (!rootFilePath.mkdirs() && !rootFilePath.isDirectory()) throw new IOException("JNI DB dir cannot be created in private file directory.");
		if (resetDatabase) {
			// The delete result is ignored, so a missing database file is not an error.
			new File(rootFilePath, stringConfig.get("jni_rec_db_name")).delete();
		}

		Log.d("DetRecLib", "Finished assets initialization.");
	}

	/**
	 * Returns true only if the file exists, its length equals fileLength, and the first line of
	 * its sidecar hash file equals fileHash. Any read failure counts as "needs reload".
	 */
	static private boolean initializeAssets_CheckFile (Context appContext, String rawAssetName, String filePath, String fileHash, long fileLength) {
		appContext.getResources();
		try {
			File destinationFile = new File(filePath);
			if (!destinationFile.exists()) return false;
			if (destinationFile.length() != fileLength) return false;
			File destinationFileHashFile = new File (filePath + stringConfig.get("hash_suffix"));
			FileInputStream is = new FileInputStream(destinationFileHashFile);
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			String line;
			try {
				line = reader.readLine();
			} finally {
				reader.close();
			}
			if (line.equals(fileHash)) {
				return true;
			} else {
				// Hashes don't match
				return false;
			}
		} catch (FileNotFoundException fnfe) {
			return false;
		} catch (IOException ioe) {
			return false;
		}
	}

	static private void initializeAssets_LoadFile (Context appContext, String rawAssetName, String destinationPath, String fileHash) throws IOException{
		Resources res = appContext.getResources(); // Gets a handle to the application's resources

		// The raw resource name is the asset name up to its first dot, for example "model.bin"
		// becomes "model". An unknown name makes openRawResource throw
		// Resources.NotFoundException.
		InputStream input = res.openRawResource(res.getIdentifier(rawAssetName.split("\\.")[0], "raw", appContext.getPackageName()));

		try {
			OutputStream output = new FileOutputStream(destinationPath);
			try {
				byte[] buffer = new byte[1024]; // 1 KB as input buffer
				int length;

				// Read bytes from asset and write into the destination path
				while((length = input.read(buffer)) != -1) { // Transferring asset into output
					output.write(buffer, 0, length);
				}
			} finally {
				output.close();
			}
		} finally {
			input.close();
		}

		// Write the asset hash into a separate hash file
		OutputStream output = new FileOutputStream(destinationPath + stringConfig.get("hash_suffix"));
		try {
			output.write(fileHash.getBytes());
		} finally {
			output.close();
		}
	}

	// Returns true if the alias needs no key or the key store already holds a key with that alias.
	public static boolean keyExists(String encryptionKeyAlias) throws KeyStoreException
	{

		// Substring match: any alias containing "No Encryption" counts as existing without
		// touching the keystore.
		if (encryptionKeyAlias.contains("No Encryption")) return true;

		return keyStore.containsAlias(encryptionKeyAlias);

	}

	// Helper function to chunk a byte array into subarrays
	private static byte[][] chunkArray(byte[] array, int chunkSize) {
		// Rounds up so the tail becomes a shorter last chunk. For example, 500 bytes in 245-byte
		// chunks gives 3 chunks of 245, 245 and 10. An empty array gives 0 chunks.
		int numOfChunks = (int)Math.ceil((double)array.length / chunkSize);
		byte[][] output = new byte[numOfChunks][];

		for(int i = 0; i < numOfChunks; ++i) {
			int start = i * chunkSize;
			int length = Math.min(array.length - start, chunkSize);
			byte[] chunk = new byte[length];
			System.arraycopy(array, start, chunk, 0, length);
			output[i] = chunk;
		}
		return output;
	}

	// Helper function to merge a matrix of bytes into array
	private static byte[] mergeArray(byte [][] chunkedArray) {
		int totalByteLength = 0;
		for (byte[] i : chunkedArray) {
			// Sum the entire length of the byte[][]
			totalByteLength += i.length;
		}
		byte[] mergedArray = new byte[totalByteLength];
		// Copy the elements one by one
		int arrayStartPosition = 0;
		for (byte[] i : chunkedArray) {
			System.arraycopy(i, 0, mergedArray, arrayStartPosition, i.length);
			arrayStartPosition += i.length;
		}
		return mergedArray;
	}

	// Helper function to convert a byte[4] array to its integer representation
	private static int intFromBytes(byte[] toConvert) {
		// Big-endian; it reads exactly the first four bytes. For example, {0,0,1,4} becomes 260.
		return ((toConvert[0] & 0xFF) << 24) |
				((toConvert[1] & 0xFF) << 16) |
				((toConvert[2] & 0xFF) << 8) |
				(toConvert[3] & 0xFF);
	}

	// Helper function to convert an integer into a byte[4] array representation
	private static byte[] intToBytes(int toConvert) {
		byte[] output = new byte[4];
		for (int i=0; i<4; i++) {
			// Big-endian, the inverse of intFromBytes. For example, 245 becomes {0,0,0,0xF5}.
			output[i] = (byte) ((toConvert >> (24 - 8*i)) & 0xFF);
		}
		return output;
	}

	// Helper function to get a subset array
	private static byte[] getSubsetArray(byte[] array, int offset, int length) {
		byte[] output = new byte[length];
		System.arraycopy(array, offset, output, 0, length);
		return output;
	}

	/**
	 * context is cleared even when not initialized. The flag is cleared before the native
	 * teardown, so initialize() can run again afterwards.
	 */
	public static void destroy() throws SQLiteException, OutOfMemoryError, Error {
		context = null;
		if(!mInitialized) {
			Log.w("DetRecLib", "destroy() cannot be called without the context & resources loaded.");
			return;
		}
		mInitialized = false;
		destroyContextJNI();
	}

	/*
 	* A method to serialize the float array.
 	* @param carray Provide the float array to be serialized.
 	* @return byte Array passing the bytes obtained from the float Array passed.
 	*/
	public static byte[] serializeFloatArray(float[] carray){
		// 4 bytes per float, big-endian IEEE bits. For example, 1.0f becomes 3F 80 00 00.
		byte[] array = new byte[carray.length*4];
		int pos = 0;
		for(float d : carray){
			int bits = Float.floatToIntBits(d);
			for(int i = 3; i >= 0; i--){
				array[pos++] = (byte)((bits >> (i*8)) & 255);
			}
		}
		return array;
	}

	// Helper function to decrypt data laid out as [IV length][IV][data length][data] with an AES/GCM key
	@TargetApi(23)
	@RequiresApi(23)
	private static byte[] processAESAlgorithmDecryption(String encryptionKeyAlias, byte[] data) throws NoSuchAlgorithmException, UnrecoverableEntryException, KeyStoreException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException, InvalidAlgorithmParameterException {
		// Layout written by encryptData's AES branch: [4-byte IV length][IV][4-byte data
		// length][data]. For example, with a 12-byte IV the data length sits at offset 16 and the
		// data starts at offset 20.
		int IVLength = intFromBytes(getSubsetArray(data, 0,  4));
		byte[] IV = getSubsetArray(data, 4, IVLength);
		int DataLength = intFromBytes(getSubsetArray(data, IVLength + 4, 4));
		byte[] DataToDecrypt = getSubsetArray(data, IVLength + 8, DataLength);

		SecretKey secretKey;
		// Determine if the secret key is already cached
		if (secretKeyCache.containsKey(encryptionKeyAlias)) {
			secretKey = secretKeyCache.get(encryptionKeyAlias);
		} else {
			// The cast requires the alias to name a secret-key entry. A missing alias makes
			// getEntry return null and the next line throw NullPointerException.
			KeyStore.SecretKeyEntry mySecretKey = (KeyStore.SecretKeyEntry)keyStore.getEntry(encryptionKeyAlias, null);
			secretKey = mySecretKey.getSecretKey();
			secretKeyCache.put(encryptionKeyAlias, secretKey);
		}

		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		// 128 is the GCM authentication tag length in bits. The IV must be the one stored with the
		// data.
		GCMParameterSpec spec = new GCMParameterSpec(128, IV);
		cipher.init(Cipher.DECRYPT_MODE, secretKey, spec);

		// If the tag does not verify (wrong key, IV or altered bytes), doFinal throws
		// AEADBadTagException, a BadPaddingException.
		return cipher.doFinal(DataToDecrypt);
	}

	// Helper function to process the creation of the AES encryption algorithm
	@TargetApi(23)
	@RequiresApi(23)
	private static void processAESAlgorithmCreation (String encryptionKeyAlias) throws NoSuchAlgorithmException, NoSuchProviderException, InvalidAlgorithmParameterException {

		KeyGenerator keyGenerator = KeyGenerator.getInstance(
				KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");

		// The key allows only GCM without padding. The keystore supplies the IV on encryption,
		// which is why encryptData reads it back with getIV().
		KeyGenParameterSpec keyGenParameterSpec = new KeyGenParameterSpec.Builder(encryptionKeyAlias,
				KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
				.setBlockModes(KeyProperties.BLOCK_MODE_GCM)
				.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
				.build();
		keyGenerator.init(keyGenParameterSpec);
		keyGenerator.generateKey();
	}

	// Method to create a keypair and return the assigned encryption key alias
	public static String createKey(String encryptionKeyAlias) throws KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, InvalidAlgorithmParameterException, IOException, CertificateException {

		// In case of null for calling object, we are generating a new encryption key alias
		if (encryptionKeyAlias == null || encryptionKeyAlias.equals("")) {
			encryptionKeyAlias = UUID.randomUUID().toString();
		}

		// Create the keypair only if the key with that alias doesn't already exists
		if (!keyExists(encryptionKeyAlias)) {
			// Determine the security algorithm from the alias
			if (encryptionKeyAlias.contains("AES")) {
				// Check if the current OS build version is >= 23 in which case
				// using AES/GCM/NoPadding should be used.
				if (android.os.Build.VERSION.SDK_INT >= 23) {
					processAESAlgorithmCreation(encryptionKeyAlias);
				} else {
					throw new KeyStoreException("Running OS build version " + android.os.Build.VERSION.SDK_INT + " does not support AES encryption algorithm");
				}
			}
			// Check if the current OS build version is >= 18
			// in order to generate a public/private keypair.
			else if (encryptionKeyAlias.contains("RSA") && (android.os.Build.VERSION.SDK_INT >= 18)) {

				// Set the certificate life from one hour ago until 666 years from now
				Calendar c_start = Calendar.getInstance();
				Calendar c_end = Calendar.getInstance();

				c_start.add(Calendar.HOUR, -1);
				c_end.add(Calendar.YEAR, 666);

				KeyPairGenerator kpg = KeyPairGenerator.getInstance(
						"RSA", "AndroidKeyStore");

				kpg.initialize(new KeyPairGeneratorSpec.Builder(context)
						.setAlias(encryptionKeyAlias)
						.setStartDate(c_start.getTime())
						.setEndDate(c_end.getTime()
						).setSerialNumber(BigInteger.valueOf(1))
						.setSubject(new X500Principal(String.format("CN=%s, OU=%s", encryptionKeyAlias, context.getPackageName())))
						.build());

				// Generate the key pair
				kpg.generateKeyPair();
				// Reload the keystore after generating the keypair
				keyStore.load(null);
			} else if (encryptionKeyAlias.contains("No Encryption")) {
				// Do nothing
			}
			else {
				throw new KeyStoreException("No valid encryption algorithm selected");
			}
		} else {
			Log.w("DetRecLib", "Key with alias: " + encryptionKeyAlias + " already exists.");
		} // End if !keyExists(encryptionKeyAlias)
		return encryptionKeyAlias;
	} // End method

	public static byte[] encryptData(String encryptionKeyAlias, byte[] toEncrypt) throws NoSuchAlgorithmException, UnrecoverableEntryException, KeyStoreException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
		// Reset the output variable
		byte[] result = null;
		byte[][] toEncrypt_chunked = null;
		byte[][] result_chunked = null;

		Log.v("DetRecLib", "Encrypting");
		// Determine the algorithm used by the current key

		if (encryptionKeyAlias.contains("RSA/ECB/PKCS1Padding")) {

			// Create the private/key instance
			KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(encryptionKeyAlias, null);

			Cipher input = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			input.init(Cipher.ENCRYPT_MODE, privateKeyEntry.getCertificate().getPublicKey());

			// Chunk the data array into subarrays of 245 bytes to leave room for the padding.
			toEncrypt_chunked = chunkArray(toEncrypt, 245);
			// For each block of 245 bytes, append a 4-byte representation of its length and an encrypted block
			result_chunked = new byte[toEncrypt_chunked.length * 2][];
			for (int i=0; i<toEncrypt_chunked.length; i++) {
				result_chunked[i*2] = intToBytes(toEncrypt_chunked[i].length);
				result_chunked[i*2+1] = input.doFinal(toEncrypt_chunked[i]);
				Log.v("DetRecLib", String.format("Encryption: Input into cipher %d bytes, output %d bytes, length size %d bytes", toEncrypt_chunked[i].length, result_chunked[2*i+1].length, result_chunked[2*i].length));
			}

			result = mergeArray(result_chunked);

		} else if (encryptionKeyAlias.contains("RSA/ECB/NoPadding")) {
			// Create the private/key instance
			KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(encryptionKeyAlias, null);

			Cipher input = Cipher.getInstance("RSA/ECB/NoPadding");
			input.init(Cipher.ENCRYPT_MODE, privateKeyEntry.getCertificate().getPublicKey());

			// Chunk the data array into subarrays of 256 bytes
			toEncrypt_chunked = chunkArray(toEncrypt, 256);
			// For each block of 256 bytes, append a 4-byte representation of its length and an encrypted block
			result_chunked = new byte[toEncrypt_chunked.length * 2][];
			for (int i=0; i<toEncrypt_chunked.length; i++) {
				result_chunked[i*2] = intToBytes(toEncrypt_chunked[i].length);
				result_chunked[i*2+1] = input.doFinal(toEncrypt_chunked[i]);
				Log.v("DetRecLib", String.format("Encryption: Input into cipher %d bytes, output %d bytes, length size %d bytes", toEncrypt_chunked[i].length, result_chunked[2*i+1].length, result_chunked[2*i].length));
			}

			result = mergeArray(result_chunked);

		} else if (encryptionKeyAlias.contains("AES/GCM/NoPadding")) {
				// AES ENCRYPTION ENGINE
				SecretKey secretKey;
				// Determine if the secret key is already cached
				if (secretKeyCache.containsKey(encryptionKeyAlias)) {
					secretKey = secretKeyCache.get(encryptionKeyAlias);
				} else {
					// Get the key entry from the key store
					KeyStore.SecretKeyEntry mySecretKey = (KeyStore.SecretKeyEntry)keyStore.getEntry(encryptionKeyAlias, null);
					// Create a key object
					secretKey = mySecretKey.getSecretKey();
					secretKeyCache.put(encryptionKeyAlias, secretKey);
				}

				Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
				cipher.init(Cipher.ENCRYPT_MODE, secretKey);

				// The IV must come from the same cipher instance that produced the ciphertext,
				// after init and in this order.
				byte[][] encryptionVariables = {cipher.getIV(), cipher.doFinal(toEncrypt)};

				// Output layout: [IV length][IV][encrypted data length][encrypted data]
				byte[][] result_chunked_AES = new byte[4][];

				for (int i=0; i<2; i++) {
					result_chunked_AES[i*2] = intToBytes(encryptionVariables[i].length);
					result_chunked_AES[i*2+1] = encryptionVariables[i];
					Log.v("DetRecLib", String.format("Encryption: Input into cipher %d bytes, output %d bytes, length size %d bytes", encryptionVariables[i].length, result_chunked_AES[2*i+1].length, result_chunked_AES[2*i].length));
				}

				result = mergeArray(result_chunked_AES);

			// END AES ENCRYPTION ENGINE
		} else if (encryptionKeyAlias.contains("No Encryption")) {
			// Return the unencrypted buffer
			result = toEncrypt;
		}
		return result;
	}

	public static byte[] decryptData(String encryptionKeyAlias, byte[] toDecrypt) throws NoSuchAlgorithmException, UnrecoverableEntryException, KeyStoreException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException, InvalidAlgorithmParameterException {
		// Reset the output variable
		byte[] result = null;
		byte[][] toDecrypt_chunked = null;
		byte[][] result_chunked = null;
		// Decrypting
		Log.v("DetRecLib", "Decrypting");
		// Determine the algorithm used by the current key

		if (encryptionKeyAlias.contains("RSA/ECB/PKCS1Padding")) {
			// Create the private/key instance
			KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(encryptionKeyAlias, null);

			Cipher input = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			input.init(Cipher.DECRYPT_MODE, privateKeyEntry.getPrivateKey());
			// Chunk the data array into subarrays of 260 bytes (4-byte length followed by an encrypted block).
			toDecrypt_chunked = chunkArray(toDecrypt, 260);
			result_chunked = new byte[toDecrypt_chunked.length][];
			for (int i=0; i<toDecrypt_chunked.length; i++) {
				int lengthOfUnencryptedBlock = intFromBytes(getSubsetArray(toDecrypt_chunked[i], 0, 4));
				// The length prefix trims the decrypted block to the bytes originally encrypted.
				result_chunked[i] = getSubsetArray(input.doFinal(getSubsetArray(toDecrypt_chunked[i], 4, toDecrypt_chunked[i].length - 4)), 0, lengthOfUnencryptedBlock);
				Log.v("DetRecLib", String.format("Decryption: Input into cipher %d bytes, output %d bytes", toDecrypt_chunked[i].length, result_chunked[i].length));
			}

			result = mergeArray(result_chunked);
		} else if (encryptionKeyAlias.contains("RSA/ECB/NoPadding")) {
			// Create the private/key instance
			KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(encryptionKeyAlias, null);

			Cipher input = Cipher.getInstance("RSA/ECB/NoPadding");
			input.init(Cipher.DECRYPT_MODE, privateKeyEntry.getPrivateKey());
			// Chunk the data array into subarrays of 260 bytes (4-byte length followed by an encrypted block)
			toDecrypt_chunked = chunkArray(toDecrypt, 260);
			result_chunked = new byte[toDecrypt_chunked.length][];
			for (int i=0; i<toDecrypt_chunked.length; i++) {
				int lengthOfUnencryptedBlock = intFromBytes(getSubsetArray(toDecrypt_chunked[i], 0, 4));
				byte[] tempDecryption = input.doFinal(getSubsetArray(toDecrypt_chunked[i], 4, toDecrypt_chunked[i].length - 4));
				// A short block decrypts to a modulus-sized value with leading zeros, so the data
				// is the trailing lengthOfUnencryptedBlock bytes.
				result_chunked[i] = getSubsetArray(tempDecryption, tempDecryption.length - lengthOfUnencryptedBlock, lengthOfUnencryptedBlock);
				Log.v("DetRecLib", String.format("Decryption: Input into cipher %d bytes, output %d bytes", toDecrypt_chunked[i].length, result_chunked[i].length));
			}
			result = mergeArray(result_chunked);

		} else if (encryptionKeyAlias.contains("AES/GCM/NoPadding")) {
			// AES/GCM keystore decryption needs API 23. Older versions fail here with a clear
			// message instead of a missing-class error.
			if (android.os.Build.VERSION.SDK_INT < 23) {
				throw new KeyStoreException("Running OS build version " + android.os.Build.VERSION.SDK_INT + " does not support AES encryption algorithm");
			}
			result = processAESAlgorithmDecryption(encryptionKeyAlias, toDecrypt);
		} else if (encryptionKeyAlias.contains("No Encryption")) {
			// Return the unencrypted buffer
			result = toDecrypt;
		}
		return result;
	}

	/**
	 *
	 * @param dataSet N x M array (N points of M dimension, M variables each)
	 * @return M array: Mean Vector of dataSet
     * @throws Exception if dataSet is null
     */
	public static double[] getMeanVector(double[][] dataSet) throws Exception{
		return getMean_helper(dataSet, null);
	}

	public static double[] getWeightedMeanVector(double[][] dataSet, double[] weights) throws Exception{
		return getMean_helper(dataSet, weights);
	}

	/**
	 * Not implemented, always throws.
	 *
	 * @param dataSet N x M array (N points of M dimension, M variables each)
	 */
	public static double[] getMeanVectorRejectOutliers(double[][] dataSet, float rejectPercentage) throws Exception{
		return rejectOutliers_helper(dataSet, null, rejectPercentage);
	}

	public static double[] getWeightedMeanVectorRejectOutliers(double[][] dataSet, double[] weights, float rejectPercentage) throws Exception{
		return rejectOutliers_helper(dataSet, weights, rejectPercentage);
	}

	private static double[] getMean_helper(double[][] dataSet, double[] weights) throws Exception{

		if (dataSet == null) throw new Exception("Data array is null");

		// Instantiate matrix array
		Matrix data = new Matrix(dataSet);
		// Dimensions are M Variables and N samples
		int M = data.getColumnDimension();
		int N = data.getRowDimension();

		// Weights are per row, one for each of the N samples.
		if (weights != null && weights.length != N) throw new Exception ("weights array is not equal to the number of rows in data");

		Matrix meanVector = new Matrix(1, M);
		double weightsTotal = 0;

		for (int i=0; i<N; i++) {
			// Get ith row
			Matrix tempRow = data.getMatrix(i, i, 0, M-1);
			// Scale by weights if passed
			if (weights != null) {
				tempRow.timesEquals(weights[i]);
				weightsTotal += weights[i];
			}
			// Add to meanVector
			meanVector.plusEquals(tempRow);
		}
		if (weights != null) {
			// Divides by the sum of the weights, not by N. For example, rows [2] and [4] with
			// weights 1 and 3 give (2 + 12) / 4 = 3.5. A zero weight sum yields Infinity or NaN
			// entries rather than an exception.
			meanVector.timesEquals(1 / weightsTotal);
		} else {
			// The division is done in double precision. For example, N = 3 gives 1/3 as a
			// double.
			meanVector.timesEquals( (double) 1 / N );
		}
		return meanVector.getRowPackedCopy();
	}


	private static double[] rejectOutliers_helper(double[][] dataSet, double[] weights, float rejectPercentage) throws Exception{
		throw new Exception("Method not implemented");
	}

}
