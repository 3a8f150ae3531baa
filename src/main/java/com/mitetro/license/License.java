/*
 * Holds a license's terms: limits on companies, documents, users and logged-in users, plus
 * version, project, agent, expiry rule, dev mode, MAC addresses and modules. It converts these to
 * and from a license code. generateCode and dump both flatten the fields through buildProperties,
 * and generateCode passes the result to LicenseCipher for encryption. parse reverses that path and
 * rebuilds a License from the decrypted properties. Expiry is delegated to an ExpireStrategy,
 * either a fixed date or a day count; a day count needs setStartDate before any expiry check.
 */
package com.mitetro.license;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.EqualsBuilder;

public class License {
	public static final String MAX_COMPANY = "maxCompany";
	public static final String MAX_DOC = "maxDoc";
	public static final String MAX_USER = "maxUser";
	public static final String MAX_LOGIN_USER = "maxLoginUser";
	public static final String VERSION = "version";
	public static final String PROJECT = "project";
	public static final String AGENT = "agent";
	public static final String EXPIRED_DATE = "EXPIRE";
	public static final String USE_EXPIRED_DATE = "USE_EXPIRED_DATE";
	public static final String DAY_TO_EXPIRE = "EXPIRE_DAY";
	public static final String DEV_MODE = "DEV";
	public static final String DEV_DAY = "DEV_DAY";	
	public static final String MAC_ADDRESS = "macAddress";
	public static final String MODULES = "modules";
	/**
	 * The default of 1 remains after parse when the code carries no maxCompany property.
	 */
	private int maxCompany = 1;
	private int maxDoc;
	private int maxUser;
	private int maxLoginUser;
	private String version;
	private String project;
	/**
	 * setAgent keeps this non-null and lower-cased, so buildProperties never stores a null agent.
	 */
	private String agent = "";
	
	private ExpireStrategy expireStrategy;
	private boolean devMode = false;
	private int devDay = 2;
	/**
	 * Both sets only grow, because the string setters add to whatever is already present.
	 */
	private HashSet<String> macAddresses = new HashSet<String>();
	private HashSet<String> modules= new HashSet<String>();
	

	public int getMaxCompany() {
		// Negative values are stored and written as given but read back as Integer.MAX_VALUE. For
		// example, -1 survives a round trip through the code and still reads as Integer.MAX_VALUE.
		return (maxCompany < 0) ? Integer.MAX_VALUE : maxCompany;
	}

	public void setMaxCompany(int maxCompany) {
		this.maxCompany = maxCompany;
	}

	public int getMaxDoc() {
		return (maxDoc < 0) ? Integer.MAX_VALUE : maxDoc ;
	}

	public void setMaxDoc(int maxDoc) {
		this.maxDoc = maxDoc;
	}

	public int getMaxUser() {
		return (maxUser < 0) ? Integer.MAX_VALUE : maxUser;
	}

	public void setMaxUser(int maxUser) {
		this.maxUser = maxUser;
	}

	public int getMaxLoginUser() {
		return (maxLoginUser < 0) ? Integer.MAX_VALUE : maxLoginUser;
	}

	public void setMaxLoginUser(int maxLoginUser) {
		this.maxLoginUser = maxLoginUser;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getProject() {
		return project;
	}

	public void setProject(String project) {
		this.project = project;
	}

	public String getAgent() {
		return agent;
	}

	public void setAgent(String agent) {
		// Null becomes the empty string so that buildProperties can always store the agent.
		if (agent == null)
			this.agent = "";
		else
			this.agent = StringUtils.lowerCase(agent);
	}

	ExpireStrategy getExpireStrategy() {
		return this.expireStrategy;
	}

	void setExpireStrategy(ExpireStrategy expireStrategy) {
		this.expireStrategy = expireStrategy;
	}
	
	public Date getExpireDate() {
		// Requires a strategy to be set. A day-based strategy returns null here when it never
		// expires and needs setStartDate first.
		return expireStrategy.getExpiredDate();
	}

	public boolean isUseExpireDate() {
		// Any strategy other than ExpireByDate, including null, counts as day-based here and in
		// buildProperties.
		return (expireStrategy instanceof ExpireByDate);
	}

	public boolean isDevMode() {
		return devMode;
	}

	public void setDevMode(boolean devMode) {
		this.devMode = devMode;
	}

	public int getDevDay() {
		return devDay;
	}

	public void setDevDay(int devDay) {
		this.devDay = devDay;
	}

	@Override
	public boolean equals(Object o) {
		if(!(o instanceof License)){
			return false;
		}
		License that = (License) o;
		// Compares raw stored values, so limits of -1 and -2 differ even though both getters
		// return Integer.MAX_VALUE.
		return new EqualsBuilder()
				.append(this.maxCompany, that.maxCompany)
				.append(this.maxDoc, that.maxDoc)
				.append(this.maxUser, that.maxUser)
				.append(this.maxLoginUser, that.maxLoginUser)
				.append(this.version, that.version)
				.append(this.project, that.project)
				.append(this.agent, that.agent)
				.append(this.expireStrategy, that.expireStrategy)
				.append(this.devMode, that.devMode)
				.append(this.devDay, that.devDay)
				.append(this.modules, that.modules)
				.append(this.macAddresses, that.macAddresses)
				.isEquals();
	}

	public String generateCode() throws LicenseGeneratingException {
		Properties props = buildProperties();
		// Needs the private key file that LicenseCipher reads; any failure arrives as
		// LicenseGeneratingException.
		return LicenseCipher.encryptProperties(props);
	}

	public void dump(OutputStream os) throws IOException {
		Properties props = buildProperties();
		// Writes the same properties unencrypted, in plain Properties text.
		props.store(os, null);
	}

	private Properties buildProperties() {
		// Properties.setProperty rejects null values, so version, project and the expiry strategy
		// must all be set before this runs.
		Properties props = new Properties();
		props.setProperty(MAX_COMPANY, String.valueOf(maxCompany));
		props.setProperty(MAX_DOC, String.valueOf(maxDoc));
		props.setProperty(MAX_USER, String.valueOf(maxUser));
		props.setProperty(MAX_LOGIN_USER, String.valueOf(maxLoginUser));
		props.setProperty(VERSION, version);
		props.setProperty(PROJECT, project);
		props.setProperty(AGENT, agent);
		props.setProperty(USE_EXPIRED_DATE, String.valueOf(isUseExpireDate()));
		// The branch decides whether EXPIRE or EXPIRE_DAY is written. parse then uses
		// USE_EXPIRED_DATE to know which one to read.
		if (isUseExpireDate()){
			ExpireByDate expireByDate = (ExpireByDate) expireStrategy;
			props.setProperty(EXPIRED_DATE,
					String.valueOf(expireByDate.getDate().getTime()));
		}else {
			ExpireByDay expireByDay = (ExpireByDay) expireStrategy;
			props.setProperty(DAY_TO_EXPIRE, String.valueOf(expireByDay
					.getDay()));
		}
		if(devMode){
			props.setProperty(DEV_MODE, "true");
			// A devDay of zero or less is not written, so parse leaves the default of 2 in place.
			if(devDay > 0){
				props.setProperty(DEV_DAY, String.valueOf(devDay));
			}
		}
			
		props.setProperty(MAC_ADDRESS, getMacAddressesString());
		// Module text always ends in a comma, for example "a,b,"; setModulesString skips the empty
		// token this leaves.
		props.setProperty(MODULES, getModulesString());

		return props;
	}

	public static License parse(String licenseCode) {
		// Any decoding failure surfaces here as IllegalLicenseException.
		Properties props = LicenseCipher.decryptProperties(licenseCode);
		License license = new License();
		String strMaxCompany = props.getProperty(MAX_COMPANY);
		// maxCompany is optional, but the three limits below are required; a missing one makes
		// Integer.parseInt throw NumberFormatException.
		if(strMaxCompany != null){
			license.setMaxCompany(Integer.parseInt(strMaxCompany));
		}
		license.setMaxDoc(Integer.parseInt(props.getProperty(MAX_DOC)));
		license.setMaxUser(Integer.parseInt(props.getProperty(MAX_USER)));
		license.setMaxLoginUser(Integer.parseInt(props
				.getProperty(MAX_LOGIN_USER)));
		license.setVersion(props.getProperty(VERSION));
		license.setProject(props.getProperty(PROJECT));
		license.setAgent(props.getProperty(AGENT));
		if ("true".equalsIgnoreCase(props.getProperty(USE_EXPIRED_DATE))) {
			ExpireByDate expireStrategy = new ExpireByDate();
			long expireTime = Long.parseLong(props.getProperty(EXPIRED_DATE));
			expireStrategy.setDate(new Date(expireTime));
			license.setExpireStrategy(expireStrategy);
		} else {
			// Any USE_EXPIRED_DATE value other than "true", absent included, yields a day-based
			// rule. Its start date is left unset because the code does not carry one.
			ExpireByDay expireStrategy = new ExpireByDay();
			expireStrategy.setDay(Integer.parseInt(props
					.getProperty(DAY_TO_EXPIRE)));
			license.setExpireStrategy(expireStrategy);
		}
		// DEV_DAY is read only when dev mode is on; an empty or absent value keeps the default of
		// 2.
		if(!"true".equalsIgnoreCase(props.getProperty(DEV_MODE))){
			license.setDevMode(false);
		}else{
			license.setDevMode(true);
			if(StringUtils.isNotEmpty(props.getProperty(DEV_DAY))){
				license.setDevDay(Integer.parseInt(props.getProperty(DEV_DAY)));
			}
		}
		
		license.setMacAddressesString(props.getProperty(MAC_ADDRESS));
		license.setModulesString(props.getProperty(MODULES));
		
		return license;
	}

	/**
	 * Has no effect on date-based licenses. For day-based ones it must follow parse before any
	 * expiry check.
	 */
	public void setStartDate(Date startDate) {
		if (!isUseExpireDate()) {
			ExpireByDay expireByDay = (ExpireByDay) expireStrategy;
			expireByDay.setStartDate(startDate);
		}
	}

	public boolean isObsolete() {
		// Checked first because a never-expiring day-based rule returns null from getExpiredDate.
		if(isNeverExpired()){
			return false;
		}
		return isObsolete(new Date());
	}
	
	boolean isObsolete(Date currDate){
		// The comparison is strict. With day 30, a license is still valid at exactly start plus 30
		// days and obsolete one millisecond later.
		if(expireStrategy.getExpiredDate().getTime() < currDate.getTime()){
			return true;
		}
		return false;
	}
	
	public boolean isNeverExpired(){
		return expireStrategy.isNeverExpired();
	}

	public void addModule(String module) {
		modules.add(module);
		
	}
	
	public boolean hasModule(String module){
		return modules.contains(module);
	}
	
	/**
	 * Order follows HashSet iteration, so equal sets may produce differently ordered text.
	 */
	public String getModulesString(){
		StringBuilder sb = new StringBuilder();
		for(String module: modules){
			sb.append(module+",");
		}
		return sb.toString();
	}
	
	public void setModulesString(String strModules){
		// Null or empty input adds nothing. Empty tokens, as in "a,,b", are skipped.
		if(StringUtils.isNotEmpty(strModules)){
			String[] ms = strModules.split(",");
			for (String module: ms){
				if(StringUtils.isNotEmpty(module)){
					modules.add(module);
				}
			}
		}
	}
	
	public String getMacAddressesString(){
		// Joined with commas and no trailing one, the same form that setMacAddressesString
		// accepts.
		return StringUtils.join(macAddresses, ',');
	}
	
	public void setMacAddressesString(String strMacAddresses){
		if(StringUtils.isNotEmpty(strMacAddresses)){
			// StringUtils.split treats adjacent commas as one separator and drops empty tokens.
			String[] ss = StringUtils.split(strMacAddresses, ',');
			for(String macAddress: ss){
				if(StringUtils.isNotEmpty(macAddress)){
					macAddresses.add(macAddress);
				}
			}
		}
	}

	public Set<String> getMacAddresses() {
		// Returns the live set, so changes made by callers alter this license and its encoded MAC
		// list.
		return macAddresses;
	}
}
