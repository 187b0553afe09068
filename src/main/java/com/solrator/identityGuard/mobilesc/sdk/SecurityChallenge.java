package com.solrator.identityGuard.mobilesc.sdk;

import com.solrator.identityGuard.mobilesc.sdk.credential.ByteCodec;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Vector;

/**
 * Represents a Security Challenge requested by the service provider.
 */
public class SecurityChallenge implements Serializable {

	private static final long serialVersionUID = -4127537813585115525L;

	private String smartCredentialName;

	private String challenge;

	private String digest;

	private DigestAlgorithm digestHashAlgorithm;

	private String digestSignature;

	private List<String> smartCredentials;

	private String userId;

	private String summary;

	private String challengeId;
	
	private SecurityChallengeMode mode;

	private String appName;

	private Date date;

	private SecurityChallengeState securityChallengeState;
	
	private DigestAlgorithm hashAlgorithm;

	private Vector transactionDetails;

	private ChallengeResponse challengeResponse;

	private SmartCredential smartCredential;

	/**
	 * "&" must be replaced first; otherwise the "&" inside the entities added afterwards would be
	 * escaped again, for example "<" would become "&amp;lt;".
	 */
	private static String escapeXml(String input) {
		String output;
		output = ByteCodec.replace(input, "&", "&amp;");
		output = ByteCodec.replace(output, "\"", "&quot;");
		output = ByteCodec.replace(output, "'", "&apos;");
		output = ByteCodec.replace(output, "<", "&lt;");
		output = ByteCodec.replace(output, ">", "&gt;");		
		return output;
	}

	private static void appendOpenTag(StringBuffer buf, String tagName) {
		buf.append("<");
		buf.append(tagName);
		buf.append(">");
	}

	/**
	 * The text is XML-escaped; tag names are written as given.
	 */
	private static void appendTextElement(StringBuffer buf, String tagName, String textValue) {
		appendOpenTag(buf, tagName);
		buf.append(escapeXml(textValue));
		appendCloseTag(buf, tagName);
	}

	private static void appendDateElement(StringBuffer buf, String tagName, Date dateValue) {
		appendOpenTag(buf, tagName);
		buf.append(ByteCodec.formatDate(dateValue));
		appendCloseTag(buf, tagName);
	}

	/**
	 * Each element is cast to NameValue, so any other element type throws ClassCastException.
	 */
	private static void appendTransactionDetails(StringBuffer buf, Vector transactionDetails) {
		appendOpenTag(buf, "transactionDetails");
		for (int i = 0; i < transactionDetails.size(); ++i) {
			NameValue nameValue = (NameValue)transactionDetails.elementAt(i);
			appendOpenTag(buf, "transactionDetail");
			appendTextElement(buf, "name", nameValue.getName());
			appendTextElement(buf, "value", nameValue.getValue());
			appendCloseTag(buf, "transactionDetail");
		}
		appendCloseTag(buf, "transactionDetails");
	}

	private static void appendCloseTag(StringBuffer buf, String tagName) {
		buf.append("</");
		buf.append(tagName);
		buf.append(">");
	}

	// Serializes the challenge response as UTF-8 encoded XML.
	byte[] toXmlBytes() {
		StringBuffer buf = new StringBuffer();
		buf.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		buf.append("\n");

		appendOpenTag(buf, "response");
		appendTextElement(buf, "userid", userId);
		appendTextElement(buf, "id", smartCredential.getSmartCredentialId());
		appendTextElement(buf, "transactionId", challengeId);
		appendTextElement(buf, "challenge", challenge);
		appendTextElement(buf, "status", challengeResponse.toString());
		appendDateElement(buf, "date", date);

		if (digestSignature != null && digestSignature != null && challengeResponse.equals(ChallengeResponse.CONFIRM)) {
			appendTextElement(buf, "digestSignature", digestSignature);
		}

		// An empty details vector writes no transactionDetails element at all.
		if (transactionDetails != null && transactionDetails.size() > 0 && challengeResponse.equals(ChallengeResponse.CONFIRM)) {
			appendTransactionDetails(buf, transactionDetails);
		}

		appendCloseTag(buf, "response");

		byte[] output = null;
    	String bufStr = buf.toString();
		// Falls back to the platform default charset if UTF-8 encoding throws, although the header
		// always declares utf-8.
		try {
			output = bufStr.getBytes("UTF-8");
		} catch (Exception e) {
			output = bufStr.getBytes();
		}

		return output;
	}

	/**
	 * Return the application name attribute.
	 * 
	 * @return the application name
	 */
	public String getAppName() {
		return appName;
	}

	/**
	 * Return the alphanumeric challenge text which was sent by the service provider.
	 * 
	 * @return the alphanumeric challenge text
	 */
	public String getChallenge() {
		return challenge;
	}

	/**
	 * Return the identifier for this particular challenge.
	 * 
	 * @return the identifier for this particular challenge
	 */
	public String getChallengeId() {
		return challengeId;
	}

	/**
	 * Return the response status to this challenge.
	 * 
	 * Valid entries include response status confirm and deny.
	 * 
	 * @return the response status to this challenge
	 */
	public ChallengeResponse getChallengeResponse() {
		return challengeResponse;
	}

	/**
	 * Return the date of the challenge.
	 * 
	 * @return the date of the challenge
	 */
	public Date getDate() {
		return date;
	}

	/**
	 * Return the digest of the transaction.
	 * 
	 * @return the digest
	 */
	public String getDigest() {
		return digest;
	}

	/**
	 * Return the digest hash algorithm.
	 * 
	 * @return the digest hash algorithm
	 */
	public DigestAlgorithm getDigestHashAlgorithm() {
		return digestHashAlgorithm;
	}

	/**
	 * Return the response's digest signature.
	 * 
	 * @return the response's digest signature
	 */
	public String getDigestSignature() {
		return digestSignature;
	}

	/**
	 * Return the hash algorithm.
	 * 
	 * @return the hash algorithm
	 */
	public DigestAlgorithm getHashAlgorithm() {
		return hashAlgorithm;
	}

	/**
	 * Return the mode of this Security Challenge.
	 * 
	 * @return the mode of this Security Challenge
	 */
	public SecurityChallengeMode getMode() {
		return mode;
	}

	/**
	 * Return the current state of this Security Challenge.
	 * 
	 * @return the current state of the Security Challenge
	 */
	public SecurityChallengeState getSecurityChallengeState() {
		return securityChallengeState;
	}

	/**
	 * Return the SmartCredential which this Security Challenge is directed at.
	 * 
	 * @return the SmartCredential which this Security Challenge is directed at
	 */
	public SmartCredential getSmartCredential() {
		return smartCredential;
	}

	/**
	 * Return the name of the SmartCredential.
	 * 
	 * @return the name of the SmartCredential
	 */
	public String getSmartCredentialName() {
		return smartCredentialName;
	}

	/**
	 * Return all the SmartCredential identifiers that the service provider has provided in their challenge.
	 * 
	 * @return all the SmartCredential identifiers
	 */
	public List<String> getSmartCredentials() {
		return smartCredentials;
	}

	/**
	 * Return the summary associated with the challenge and sent from the service provider.
	 * 
	 * @return the summary associated with the challenge and sent from the service provider
	 */
	public String getSummary() {
		return summary;
	}

	/**
	 * Return a list of name/value pairs containing the details of the transaction.
	 * 
	 * @return a list of name/value pairs containing the details of the transaction
	 */
	public Vector getTransactionDetails() {
		return transactionDetails;
	}

	/**
	 * Return the userId of the service provider user associated with the Security Challenge.
	 * 
	 * @return the userId of the service provider user associated with the Security Challenge
	 */
	public String getUserId() {
		return userId;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public void setChallenge(String challengeAttribute) {
		this.challenge = challengeAttribute;
	}

	public void setChallengeId(String challengeId) {
		this.challengeId = challengeId;
	}

	public void setChallengeResponse(ChallengeResponse challengeResponse) {
		this.challengeResponse = challengeResponse;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public void setDigest(String digest) {
		this.digest = digest;
	}

	public void setDigestHashAlgorithm(DigestAlgorithm digestHashAlgorithm) {
		this.digestHashAlgorithm = digestHashAlgorithm;
	}

	public void setDigestSignature(String digestSignature) {
		this.digestSignature = digestSignature;
	}

	public void setHashAlgorithm(DigestAlgorithm hashAlgorithm) {
		this.hashAlgorithm = hashAlgorithm;
	}

	public void setMode(SecurityChallengeMode mode) {
		this.mode = mode;
	}

	public void setSecurityChallengeState(SecurityChallengeState securityChallengeState) {
		this.securityChallengeState = securityChallengeState;
	}

	public void setSmartCredential(SmartCredential smartCredential) {
		this.smartCredential = smartCredential;
	}

	public void setSmartCredentialName(String smartCredentialName) {
		this.smartCredentialName = smartCredentialName;
	}

	public void setSmartCredentials(List<String> smartCredentials) {
		this.smartCredentials = smartCredentials;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public void setTransactionDetails(Vector transactionDetails) {
		this.transactionDetails = transactionDetails;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}
}
