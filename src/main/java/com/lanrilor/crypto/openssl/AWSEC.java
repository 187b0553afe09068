package com.lanrilor.crypto.openssl;

import com.lanrilor.core.LanriLorDevice;

import app.codec.StringDecoder3;
import com.lanrilor.crypto.KeyDerivation;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class AWSEC {
	private short formatVersion;
	private short flags;
	private long timestamp;
	private short nameLength;
	private short hashAlgorithm;
	private short paddingType;
	private short iterations;
	private short reserved;
	private short saltLength;
	private short ivLength;
	private int keyCheck;

	private String name;
	private String saltText;
	private byte[] iv;
	private byte[] payload;

	private Status status = Status.OK;

	private static final String SEED_VALUE = LanriLorDevice.getSeedValue(StringDecoder3.decodeSegment("",
	'\u0098',
	'\u0002'));

	public static AWSEC parse(File file) {
		AWSEC result = new AWSEC();
		try {
			RandomAccessFile reader = new RandomAccessFile(file, StringDecoder3.decodeSegment("",
			'\u008f',
			'\u0003'));

			int remainingBytes = (int) reader.length();
			byte[] length = new byte[remainingBytes];

			/*  Write all bytes from reader to length */
			reader.read(length);

			/*  Close reader */
			reader.close();

			/*  Build seed array */
			byte[] seedArray = new byte[16];

			/*  Traverse through the first 16 bytes in the length array and write into seedArray */
			for (int i = 0; i < 16; seedArray[i] = length[i++])
				;

			/*  Keep the current offset */
			int offset = 16;

			/*  Read the seed and compare it with the expected one */
			String seedText = new BigInteger(seedArray).toString(16);
			if (!matchesSeed(seedText)) {
				result.setStatus(Status.HEADERS_NOT_MATCH);
				return result;
			}

			/*  Read formatVersion */
			byte[] version = new byte[2];
			for (int i = 0; i < 2; version[i++] = length[offset++])
				;
			ByteBuffer buffer = ByteBuffer.wrap(version);
			buffer.order(ByteOrder.LITTLE_ENDIAN);
			result.setFormatVersion(buffer.getShort());

			/*  Read flags */
			byte[] flags = new byte[2];
			for (int i = 0; i < 2; flags[i++] = length[offset++])
				;
			ByteBuffer bufferedFlags = ByteBuffer.wrap(flags);
			bufferedFlags.order(ByteOrder.LITTLE_ENDIAN);
			result.setFlags(bufferedFlags.getShort());

			/*  Read timestamp */
			byte[] timestamp = new byte[8];
			for (int i = 0; i < 8; timestamp[i++] = length[offset++])
				;
			ByteBuffer bufferedTimestamp = ByteBuffer.wrap(timestamp);
			bufferedTimestamp.order(ByteOrder.LITTLE_ENDIAN);
			result.setTimestamp(bufferedTimestamp.getLong());

			/*  Read nameLength */
			byte[] nameLengthData = new byte[2];
			for (int i = 0; i < 2; nameLengthData[i++] = length[offset++])
				;
			ByteBuffer bufferedNameLengthData = ByteBuffer.wrap(nameLengthData);
			bufferedNameLengthData.order(ByteOrder.LITTLE_ENDIAN);
			result.setNameLength(bufferedNameLengthData.getShort());

			/*  Read hashAlgorithm */
			byte[] hashAlgorithm = new byte[2];
			for (int i = 0; i < 2; hashAlgorithm[i++] = length[offset++])
				;
			ByteBuffer bufferedHashAlgorithm = ByteBuffer.wrap(hashAlgorithm);
			bufferedHashAlgorithm.order(ByteOrder.LITTLE_ENDIAN);
			result.setHashAlgorithm(bufferedHashAlgorithm.getShort());

			/*  Read paddingType */
			byte[] paddingType = new byte[2];
			for (int i = 0; i < 2; paddingType[i++] = length[offset++])
				;
			ByteBuffer bufferedPaddingTypeData = ByteBuffer.wrap(paddingType);
			bufferedPaddingTypeData.order(ByteOrder.LITTLE_ENDIAN);
			result.setPaddingType(bufferedPaddingTypeData.getShort());

			/*  Read iterations */
			byte[] iteration = new byte[2];
			for (int i = 0; i < 2; iteration[i++] = length[offset++])
				;
			ByteBuffer bufferedIterationData = ByteBuffer.wrap(iteration);
			bufferedIterationData.order(ByteOrder.LITTLE_ENDIAN);
			result.setIterations(bufferedIterationData.getShort());

			/*  Read reserved */
			byte[] reserved = new byte[2];
			for (int i = 0; i < 2; reserved[i++] = length[offset++])
				;
			ByteBuffer bufferedReservedData = ByteBuffer.wrap(reserved);
			bufferedReservedData.order(ByteOrder.LITTLE_ENDIAN);
			result.setReserved(bufferedReservedData.getShort());

			/*  Read saltLength */
			byte[] saltLengthData = new byte[2];
			for (int i = 0; i < 2; saltLengthData[i++] = length[offset++])
				;
			ByteBuffer bufferedSaltDataLength = ByteBuffer.wrap(saltLengthData);
			bufferedSaltDataLength.order(ByteOrder.LITTLE_ENDIAN);
			result.setSaltLength(bufferedSaltDataLength.getShort());

			/*  Read ivLength */
			byte[] ivLengthData = new byte[2];
			for (int i = 0; i < 2; ivLengthData[i++] = length[offset++])
				;
			ByteBuffer bufferedIvLengthData = ByteBuffer.wrap(ivLengthData);
			bufferedIvLengthData.order(ByteOrder.LITTLE_ENDIAN);
			result.setIvLength(bufferedIvLengthData.getShort());

			/*  Read kc */
			byte[] kcData = new byte[4];
			for (int i = 0; i < 4; kcData[i++] = length[offset++])
				;

			/*  Read name */
			short nameLengthValue = result.getNameLength();
			if (!fits(offset, nameLengthValue, remainingBytes)) {
				result.setStatus(Status.HEADER_FORMAT_INCORRECT);
				return result;
			}
			byte[] nameData = new byte[nameLengthValue];
			for (int i = 0; i < nameLengthValue; nameData[i++] = length[offset++])
				;
			result.setName(new String(nameData));

			/*  Read saltData */
			short saltDataLength = result.getSaltLength();
			if (!fits(offset, saltDataLength, remainingBytes)) {
				result.setStatus(Status.HEADER_FORMAT_INCORRECT);
				return result;
			}
			byte[] saltData = new byte[saltDataLength];
			for (int i = 0; i < saltDataLength; saltData[i++] = length[offset++])
				;
			result.setSaltText(KeyDerivation.encode(saltData));

			/*  Read iv */
			short ivLen = result.getIvLength();
			if (!fits(offset, ivLen, remainingBytes)) {
				result.setStatus(Status.HEADER_FORMAT_INCORRECT);
				return result;
			}
			byte[] ivData = new byte[ivLen];
			for (int i = 0; i < ivLen; ivData[i++] = length[offset++])
				;
			result.setIv(ivData);

			/*  Read the encrypted data: the rest of the file after the iv */
			int encryptedDataLength = remainingBytes - offset;
			if (!fits(offset, encryptedDataLength, remainingBytes)) {
				result.setStatus(Status.HEADER_FORMAT_INCORRECT);
				return result;
			}
			byte[] encryptedData = new byte[encryptedDataLength];
			for (int i = 0; i < encryptedDataLength; encryptedData[i++] = length[offset++])
				;
			result.setPayload(encryptedData);

			/*  Key check */
			byte[] derivedSalt = KeyDerivation.derive(saltData, kcData);
			ByteBuffer bufferedDerivedSalt = ByteBuffer.wrap(derivedSalt);
			bufferedDerivedSalt.order(ByteOrder.LITTLE_ENDIAN);
			result.setKeyCheck(bufferedDerivedSalt.getInt());
		}
		catch (FileNotFoundException e) {
			result.setStatus(Status.ENC_FILE_NOT_FOUND);
			return result;
		}
		catch(IOException e) {
			result.setStatus(Status.HEADER_FORMAT_INCORRECT);
			return result;
		}
		catch(Exception e) {
			result.setStatus(Status.UNKNOWN);
			return result;
		}
		return result;
	}

	static boolean matchesSeed(String value) {
		return SEED_VALUE.equals(value);
	}

	private static boolean fits(int offset, int count, int total) {
		return count >= 0 && offset >= 0 && offset <= total && count <= total - offset;
	}

	public short getFormatVersion() {
		return formatVersion;
	}

	public short getFlags() {
		return flags;
	}

	public short getHashAlgorithm() {
		return hashAlgorithm;
	}

	public short getPaddingType() {
		return paddingType;
	}

	public byte[] getPayload() {
		return payload;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public short getIvLength() {
		return ivLength;
	}

	public byte[] getIv() {
		return iv;
	}

	public short getReserved() {
		return reserved;
	}

	public short getSaltLength() {
		return saltLength;
	}

	public String getSaltText() {
		return saltText;
	}

	public short getNameLength() {
		return nameLength;
	}

	public String getName() {
		return name;
	}

	public short getIterations() {
		return iterations;
	}

	public int getKeyCheck() {
		return keyCheck;
	}

	public Status getStatus() {
		return status;
	}

	public void setFormatVersion(short formatVersion) {
		this.formatVersion = formatVersion;
	}

	public void setFlags(short flags) {
		this.flags = flags;
	}

	public void setHashAlgorithm(short hashAlgorithm) {
		this.hashAlgorithm = hashAlgorithm;
	}

	public void setPaddingType(short paddingType) {
		this.paddingType = paddingType;
	}

	public void setPayload(byte[] payload) {
		this.payload = payload;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public void setIvLength(short ivLength) {
		this.ivLength = ivLength;
	}

	public void setIv(byte[] iv) {
		this.iv = iv;
	}

	public void setReserved(short reserved) {
		this.reserved = reserved;
	}

	public void setSaltLength(short saltDataLength) {
		this.saltLength = saltDataLength;
	}

	public void setSaltText(String saltText) {
		this.saltText = saltText;
	}

	public void setNameLength(short nameLength) {
		this.nameLength = nameLength;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setIterations(short iterations) {
		this.iterations = iterations;
	}

	public void setKeyCheck(int keyCheck) {
		this.keyCheck = keyCheck;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	public enum Status {
		OK,
		ENC_FILE_NOT_FOUND,
		HEADER_FORMAT_INCORRECT,
		HEADERS_NOT_MATCH,
		UNKNOWN

	}

	public enum AWSECHashAlgorithmType {
		SHA256(0x45, "SHA-256"),
		SHA512(0x51, "SHA-512"),
		KECCAK(0xAF, "keccak"),
		BCRYPT(0xB5, "bcrypt");

		private final int int_value;
		private final String string_value;

		AWSECHashAlgorithmType(int int_value, String string_value) {
			this.int_value = int_value;
			this.string_value = string_value;
		}

		public static String labelFor(short value) {
			String result = SHA256.string_value;
			if (value == SHA512.int_value) result = SHA512.string_value;
			return result;
		}
	}

	public enum AWSECPaddingType {
		PKCS7(0x01, "PKCS7"),
		ZeroByte(0x02, "NO PADDING"),
		X923(0x03, "");

		private final int int_value;
		private final String string_value;

		AWSECPaddingType(int int_value, String string_value) {
			this.int_value = int_value;
			this.string_value = string_value;
		}

		public static String labelFor(short data) {
			String result = PKCS7.string_value;
			if (data == ZeroByte.int_value) result = ZeroByte.string_value;
			if (data == X923.int_value) result = X923.string_value;
			return result;
		}
	}
}
