package com.lanrilor.crypto.openssl;

import android.content.Context;

import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import app.codec.StringDecoder3;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

public class OpenSSLWrapper
{

	// State of the arithmetic checks that the methods below update
	public static int phase;

	public static int stepBias;
	public static int divisor = 2;
	public static int expected;

	static {
		phase = 19;
		stepBias = 1;
		if (phase * (stepBias + phase) % divisor != 0) {
			phase = 0;
			expected = thirtyThreeValue();
		}
		String libraryName = StringDecoder3.decodeSegment("", '\u00b6', '\u0005');
		int check = (phase + stepBias) * phase % divisor;
		if (check != expected) {
			if ((stepBias + phase) * phase % divisor != expected) {
				phase = 34;
				expected = thirtyThreeValue();
				if ((stepBias + phase) * phase % divisor != expected) {
					phase = thirtyThreeValue();
					expected = 95;
				}
			}
			phase = 61;
			expected = 47;
		}
		if (check != 0) {
			phase = thirtyThreeValue();
			expected = 96;
		}
		System.loadLibrary(libraryName);
	}

	public synchronized native int awBufferContainsHeader(byte[] content);

	public synchronized native byte[] awDecryptSegKey(byte[] decKey, byte[] decIV, byte[] encSegKey);


	public static int zeroValue() {
		return 0;
	}


	public static int twoValue() {
		return 2;
	}


	public static int thirtyThreeValue() {
		return 33;
	}


	public static int oneValue() {
		return 1;
	}

	private static Context mAppContext;

	public static void copyFileStream(InputStream inputStream, OutputStream outputStream) throws IOException {
		byte[] buffer = new byte[4096];
		int bytesRead;
		if (phase * (stepBias + phase) % divisor != 0) {
			phase = thirtyThreeValue();
			stepBias = thirtyThreeValue();
		}
		while (true) {
			bytesRead = inputStream.read(buffer);
			if (bytesRead == -1) {
				break;
			}
			if ((stepBias + phase) * phase % divisor != zeroValue()) {
				int value = thirtyThreeValue();
				if (value * (stepBias + value) % divisor != 0) {
					phase = 71;
					expected = 96;
				}
				phase = 29;
				stepBias = thirtyThreeValue();
				if (phase * (stepBias + phase) % divisor != 0) {
					phase = 43;
					stepBias = thirtyThreeValue();
				}
			}
			outputStream.write(buffer, 0, bytesRead);
		}
	}

	public OpenSSLWrapper(Context appContext)
	{
		mAppContext = appContext; //Initialize context to use files directory
		System.loadLibrary(StringDecoder3.decodeSegment("", 'N', '\u0003'));
		System.loadLibrary(StringDecoder3.decodeString("", '\u00db', 'R', '\0'));
		System.loadLibrary(StringDecoder3.decodeString("", '1', '\u00a6', '\u0002'));

		File appdir = mAppContext.getFilesDir();
		if (!appdir.exists())
			return;

		for (File s : appdir.listFiles()) {
			if (s.getName().startsWith(StringDecoder3.decodeSegment("", '8', '\u0005'))
					|| s.getName().startsWith(
							StringDecoder3.decodeString("", '\u00b8', 'z', '\u0003'))) {
				s.delete();
			}
		}
	}

	public synchronized native int awNewUpdateRSAProtection(String hashKey, String filepath, byte[] EncryptedRSAKEy, byte[] EncryptedRSAIV, String storeInfo);

	public synchronized native boolean handleAppUpgradeN(byte[] gak, byte[] oldMasterKey, Context context);

	public synchronized native boolean changePasscodeN(byte[] gak, byte[] newMasterKey, Context context);

	public synchronized native byte[] retrieveMasterKeyByPinN(byte[] pinKey, Context context);

	public synchronized native boolean zeroizePuzzleBoxFiles(Context context);

	public synchronized native byte[] retrieveMasterKeyN(Context context);

	public synchronized native byte[] generateMasterKeyN(byte[] passcode, Context context);

	public synchronized native byte[] aesUnwrapKey(byte[] kek, byte[] key);

	public synchronized native byte[] aesWrapKey(byte[] kek, byte[] key);

	public synchronized native int awUpdateRSAProtection(String x, String y, String z);

	@Deprecated
	public synchronized native int awFileCipher(String inFilename, String outFilename, String key, int encrypt);

	public synchronized int awFileCipher(String inFilename, String outFilename, byte[] key, int encrypt)
	{
		int startPhase = phase;
		int sum = phase + stepBias;
		if ((stepBias + phase) * phase % divisor != 0) {
			phase = thirtyThreeValue();
			expected = 46;
		}
		if (sum * startPhase % divisor != expected) {
			if ((stepBias + phase) * phase % divisor != expected) {
				phase = thirtyThreeValue();
				expected = 53;
			}
			phase = 81;
			expected = thirtyThreeValue();
			if ((thirtyThreeValue() + stepBias) * thirtyThreeValue() % divisor != expected) {
				phase = thirtyThreeValue();
				expected = thirtyThreeValue();
			}
			if (phase * (stepBias + phase) % twoValue() != 0) {
				phase = thirtyThreeValue();
				expected = 2;
			}
		}
		return awFileCipher(inFilename, outFilename, new String(key), encrypt);
	}

	public synchronized native int awFileEncrypt(String inFile, String outFile, String key);

	public synchronized native int awFileDecrypt(String inFile, String outFile, String key, String info);

	public synchronized native int awFileDecryptUsingKeyIV(String inFile, String outFile, String inInfo, byte[] key, byte[] iv);

	public synchronized native byte[] awFileReturnKeyAndIV(String ath, String prv, byte[] aek, byte[] aiv);

	public synchronized native int awNewGenAndSaveRsaKeys(String goHashKey, String prvPEMFilePath, byte[] aiv, byte[] encHashKey);

	public synchronized native int awGenAndSaveRsaKeys(String hashKey, String prvPEMFilePath, String info);

	public synchronized native byte[] awGenerateRandomByteArray(int size, byte[] key);

	public synchronized native byte[] awGenerateSHA1(byte[] content);

	public synchronized native int awSizeofInt();

	public synchronized native byte[] awReturnRandomKeyAndIV();

	public synchronized byte[] awByteCipher(byte[] content, String key, int operation)
	{
		int value = thirtyThreeValue();
		if (value * (stepBias + value) % twoValue() != 0) {
			phase = 50;
			expected = 72;
		}
		if (phase * (stepBias + phase) % twoValue() != 0) {
			phase = 12;
			expected = 88;
		}
		if ((stepBias + phase) * phase % divisor != expected) {
			phase = thirtyThreeValue();
			expected = thirtyThreeValue();
		}
		return awByteCipher(content, key.getBytes(), operation);
	}

	public synchronized native byte[] awByteCipher(byte[] content, byte[] key, int operation);

	public synchronized native byte[] awByteCipherRandomIV(byte[] content, byte[] key, int operation);

	public synchronized native byte[] awByteCipherMasterkey(byte[] content, byte[] key, byte[] iv, int operation);

	public synchronized native byte[] awCreateSignedCms(byte[] content, String password, String alias, String casspwd);

	public synchronized native byte[] awRotatePKCS12(byte[] pkcs12StoreBuffer, String pkcs12StorePassword);

	public synchronized native byte[] awCreateEnvelopedCms(byte[] content, String certificate);

	public synchronized native byte[] awDecryptEnvelopedCms(byte[] content, String password, String alias);

	public synchronized native byte[] awVerifySignatureAndGetMessage(byte[] content, String password, String alias);

	public synchronized native byte[] awVerifySignatureAndGetMessageSMIME(byte[] content, byte[] detachCtnt, byte[] trustedCert,
			String password, String alias);

	public synchronized native byte[] awDecryptAndVerifySMIME(byte[] pkcs7, byte[] trustedCACert, byte[] detChk);

	public synchronized native byte[] awDecryptAndVerifySMIME(String pkcs7, byte[] trustedCACert, byte[] detChk);

	public synchronized native byte[] awCMSVerifySignatureAndGetMessage(byte[] content, String password, String alias);

	public synchronized native byte[] awCMSDecryptEnvelopedCms(byte[] content, String password, String alias);

	public synchronized native void rewriteDeviceCertificate(String x509Path, String caHash, String rsaPrvPEMPath, String goInfo);

	public synchronized native String awGetSMIMEType(String content);

	public synchronized native String awGetSMIMEType(ByteBuffer content);

	public synchronized native byte[] awSMIMESign(byte[] data, byte[] prvKeyEnc, byte[] x509, byte[] trustedCACert);

	public synchronized native byte[] awSMIMESign(byte[] data, byte[] prvKeyEnc, byte[] x509, byte[] trustedCACert, int sign);

	@WorkerThread
	public synchronized native int awSMIMECertValidityCheck(Object cert, int flags, String path, Object trustedCerts,
			Object otherCerts);

	public synchronized native byte[] awEncryptSMIME(byte[] fips140, Object data, int isBinary);

	public synchronized native byte[] awEncryptSMIME(byte[] data, Object certificate);

	public synchronized native byte[] awCreateSignedCmsPKC12(byte[] p12b64, String pass, String hw);

	public synchronized native int awFipsModeSet(int fipsAlgoVer);

	public synchronized native byte[] awCreateSignedCmsWithPKC12Data(byte[] data, byte[] PKCS12, String password, boolean detached);

	public static String getAWSeedV2Key() {
		int product = (thirtyThreeValue() + stepBias) * thirtyThreeValue();
		if (phase * (stepBias + phase) % divisor != 0) {
			phase = thirtyThreeValue();
			expected = 31;
		}
		if (product % divisor != zeroValue()) {
			if ((stepBias + phase) * phase % divisor != expected) {
				phase = 41;
				expected = 49;
			}
			int value = thirtyThreeValue();
			phase = value;
			expected = 54;
			if (value * (stepBias + value) % divisor != 0) {
				phase = 44;
				expected = thirtyThreeValue();
			}
		}
		return StringDecoder3.decodeSegment("", 'X', '\u0001');
	}

	public static String getAppDirPath(Context context) {
		return context.getFilesDir().getAbsolutePath();
	}

	public synchronized native byte[] awGenAWSECKeyHash(byte[] seedInfoBin, String inpFilePath);

	public synchronized native int awCreateDeviceIdentity(String deviceID, String certPath, String passParam, String
	entCertInfo);

	public native byte[] awRSAEncrypt(byte[] alias, byte[] dek);

	public native byte[] awRSADecrypt(byte[] publicKey, byte[] hwid);

	public synchronized native byte[] awDecryptAWSEC(byte[] ecSha256Key, byte[] handshake, byte[] chkUpdateData, int encUnique, String filepath);

	public synchronized native int awInitializeCryptoLibrary();

	public synchronized native byte[] awGenerateSeedHash(byte[] gak, String goHashKey);

	public native byte[] createRSAKeyPairWithSelfSignedCertificate(String subjectName, int numberOfBitsInKey);

	public native byte[] decryptUsingRSAKey(byte[] publicKey, byte[] encryptedText);

	public synchronized native byte[] awGetPubKeyOfGeneratedX509(byte[] x509Cert);

	public synchronized native boolean awValidateX509Certificate(String path, String config);

	public synchronized native byte[] awFileChunkEncrypt(String filepath, int filesize, byte[] dek, int encrypt, boolean encryptedkey,
			byte[] encdata, byte[] encryptionKey, String hashKey);

	public synchronized native byte[] awFileChunkEncryptV2(String filepath, int filesize, byte[] dek, int encrypt, boolean encryptedkey,
			byte[] encdata, byte[] encryptionKey, int encryptionKeyLength);



	public synchronized native byte[] awFileChunkDecrypt(String src, byte[] key, byte[] iv, long fileoffset,
			int filelength);

	public synchronized native byte[] awFileChunkDecryptV2(int usePuzzlebox, byte[] testBytes, byte[] testaes, long additionaldata,
			int taglength);

	@Nullable
	public synchronized native byte[] awGetCertificateData(byte[] certData, int flag);

	@Nullable
	public synchronized native byte[] awGetSubjectKeyIdentifier(byte[] certData);

	@Nullable
	public synchronized native byte[] awGetAuthorityKeyIdentifier(byte[] certData);

	@Nullable
	public synchronized native byte[] awGetKeyIdentifierFromAuthorityKeyIdentifier(byte[] certData);

	public synchronized native byte[] awGenerateHMACSHA(byte[] hashKey, byte[] auth, int isSHA);

	public synchronized native String awFetchOCSPUrl(byte[] clientCert);

	public synchronized native byte[] genPBKDF2_SHA1(byte[] key, byte[] source, int seed, int expectedLength);

	public synchronized native byte[] genPBKDF2_SHA256(byte[] key, byte[] source, int seed, int expectedLength);

	public synchronized native byte[] genPBKDF2_SHA512(byte[] key, byte[] source, int seed, int expectedLength);

	public synchronized native Object[] awCMSVerifySignatureAndGetMessageAndCert(byte[] dataToVerify);

	public native byte[][] awGetX509FromPkcs7(byte[] pkcsPkcs7);

	public synchronized native String[] awCertArrayFromPKCS12(byte[] pkcs12, String pwd);

	public synchronized native int awDeinitializeCryptoLibrary();

	public native byte[] awGenerateFileHash(String algo, String filepath);


	public synchronized native byte[] cipherUpdate(long contextptr, byte[] input, int operation);

	public synchronized native int checkX509CertificateVersion(String basePath);

	public synchronized native String awGetErrorMsg();

	public synchronized native long awGetErrorCode();

	public synchronized native String awGetErrorMessage(long err_code);

	public native int awGetAlgoNid(String name);

	public native int awGetDigestAlgoNid(byte[] parsable);

	public native int awGetContentEncryptionAlgoNid(byte[] EDEPInfoObject);

	public synchronized native int awFipsMode();

	@Nullable
	public native String awASN1Decode(byte[] cert);

	public synchronized native long initCipherContext(int mode, byte[] key);

	public synchronized native byte[] cipherFinal(long contextptr);

	public synchronized native int awVerifyEcdsaSignature(byte[] axonData, byte[] publicKey, byte[] signature, int hashAlgorithm);

}
