/*
 * Lists the command kinds the server can send, each with the numeric code used on the wire, and
 * maps a code back to its constant. Declaration order does not follow the codes, so ordinal()
 * cannot stand in for value.
 */
package com.lanrilor.bizlib.command;

public enum CommandType
{
    CLEAR_PASSCODE(1),
    WIPE_ALL(2),
    DEVICE_INFORMATION(3),
    LOCK(4),
    INSTALL_PROFILE(7),
    REMOVE_PROFILE(10),
    BREAK_MDM(15),
    SEND_SYSTEM_LOG(16),
    UPDATE_APPLICATION(18),
    REMOTE_VIEW(19),
    UPDATE_AGENT_APPLICATION(20),
    INSTALL_APPLICATION(21),
    UNINSTALL_APPLICATION(24),
    SEND_MESSAGE_TO_DEVICE(28),
    PROVISION_PACKAGE(29),
    WIPE_EXTERNAL_STORAGE(30),
    WIPE_INTERNAL_STORAGE(31),
    START_REMOTECONTROL(34),
    START_ACM(35),
    FIND_DEVICE(36),
    WIPE_APP_DATA(39),
    CHANGE_PASSCODE(40),
    REBOOT(42),
    UPDATE_SYSTEM_APPLICATION(45),
    CLEAR_APP_PASSCODE(47),
    SHARED_DEVICE_AUTO_CHECKIN(48),
    APPLICATION_CONFIGURATION(49),
    JOB(60),
    ENTERPRISE_RESET(64),
    SCL_COMMAND_INSTALL_CONTENT(26),
    SCL_COMMAND_REMOVE_CONTENT(27),
    LOCK_SSO(57),
    CLEAR_SSO_PASSCODE(58),
    
    /**
     * Its code lies far outside the range of the others, but it still round-trips through
     * fromCode.
     */
    BREAK_MDM_SETTINGS(9000),
    /**
     * Code 0 has no case of its own. It and every unlisted code reach UNKNOWN through the default
     * result.
     */
    UNKNOWN(0),
    INSTALL_OFFLINE_POLICY(67),
    REMOVE_OFFLINE_POLICY(68),
    
    START_REMOTE_MANAGEMENT(85),
    START_THIRD_PARTY_REMOTE_MANAGEMENT(128),
    REGISTER_THIRD_PARTY_REMOTE_MANAGEMENT(129),
    
    //Container Commands
    CLEAR_OR_CHANGE_CONTAINER_PASSWORD(89),
    
	SET_JOB_LOG_OVERRIDE(93),
	
	UPDATE_OG(94),
	
	APP_VPN_MAPPING(98),
	
	//Wipe protection.
	WIPE_BYPASS_PROTECTION(99),

    // EFOTA OS update command
    EFOTA_OS_UPDATE(126),
	
	//Launcher commands
    ENTER_ADMIN_MODE(131),
	EXIT_ADMIN_MODE(132),
	EXIT_LANRILOR_LAUNCHER(133),
	
	HUB_GB_DETECTION(142),
	
	// Device Admin to Profile Owner migration
	DA_TO_PO_MIGRATION(148),
	
	// Cancel Device Admin to Profile Owner migration
	CANCEL_DA_TO_PO_MIGRATION(149),
	
	PER_APP_VPN_ASSOCIATIONS(150);

	/**
	 * The code the server sends, parsed from the type element of a reply.
	 */
	public final int value;

	CommandType(int val)
	{
		value = val;
	}
	
	/**
	 * For every constant c, fromCode(c.value) returns c. Unlisted codes, such as 5 or any negative
	 * number, return UNKNOWN instead of throwing.
	 */
	public static CommandType fromCode(int code)
	{
		CommandType result = UNKNOWN;
		
		// Cases are not in numeric order. When adding a constant, add its case here as well, or
		// its code will decode as UNKNOWN.
		switch (code)
		{
		case 1: result = CLEAR_PASSCODE; break;
		case 2: result = WIPE_ALL; break;
		case 3: result = DEVICE_INFORMATION; break;
		case 4: result = LOCK; break;
		case 7: result = INSTALL_PROFILE; break;
		case 9000: result = BREAK_MDM_SETTINGS; break;
		case 10: result = REMOVE_PROFILE; break;
		case 15: result = BREAK_MDM; break;
		case 16: result = SEND_SYSTEM_LOG; break;
		case 18: result = UPDATE_APPLICATION; break;
		case 19: result = REMOTE_VIEW; break;
		case 20: result = UPDATE_AGENT_APPLICATION; break;
		case 45: result = UPDATE_SYSTEM_APPLICATION; break;
		case 21: result = INSTALL_APPLICATION; break;
		case 24: result = UNINSTALL_APPLICATION; break;
		case 28: result = SEND_MESSAGE_TO_DEVICE; break;
		case 29: result = PROVISION_PACKAGE; break;
		case 30: result = WIPE_EXTERNAL_STORAGE; break;
		case 31: result = WIPE_INTERNAL_STORAGE; break;
		case 34: result = START_REMOTECONTROL; break;
		case 35: result = START_ACM; break;
		case 39: result = WIPE_APP_DATA; break;
		case 36: result = FIND_DEVICE; break;
		case 40: result = CHANGE_PASSCODE; break;
		case 42: result = REBOOT; break;
		case 47: result = CLEAR_APP_PASSCODE; break;
		case 48: result = SHARED_DEVICE_AUTO_CHECKIN; break;
		case 49: result = APPLICATION_CONFIGURATION; break;
		case 60: result = JOB; break;
		case 64: result = ENTERPRISE_RESET; break;
		case 26: result = SCL_COMMAND_INSTALL_CONTENT; break;
		case 27: result = SCL_COMMAND_REMOVE_CONTENT; break;
		case 57: result = LOCK_SSO; break;
		case 58: result = CLEAR_SSO_PASSCODE; break;
        case 67: result = INSTALL_OFFLINE_POLICY; break;
        case 68: result = REMOVE_OFFLINE_POLICY; break;
		case 85: result = START_REMOTE_MANAGEMENT; break;
		case 128: result = START_THIRD_PARTY_REMOTE_MANAGEMENT; break;
		case 129: result = REGISTER_THIRD_PARTY_REMOTE_MANAGEMENT; break;
		case 89: result = CLEAR_OR_CHANGE_CONTAINER_PASSWORD; break;
		case 93: result = SET_JOB_LOG_OVERRIDE; break;
		case 94: result = UPDATE_OG; break;
		case 98: result = APP_VPN_MAPPING; break;
		case 99: result = WIPE_BYPASS_PROTECTION; break;
        case 126: result = EFOTA_OS_UPDATE; break;
        case 131: result = ENTER_ADMIN_MODE; break;
        case 132: result = EXIT_ADMIN_MODE; break;
        case 133: result = EXIT_LANRILOR_LAUNCHER; break;
        case 142: result = HUB_GB_DETECTION; break;
        case 148: result = DA_TO_PO_MIGRATION; break;
        case 149: result = CANCEL_DA_TO_PO_MIGRATION; break;
        case 150: result = PER_APP_VPN_ASSOCIATIONS; break;
		}
		
		return result;
	}
}
