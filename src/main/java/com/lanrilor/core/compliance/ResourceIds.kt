package com.lanrilor.core.compliance

import com.lanrilor.core.R

/**
 * The resources of the compliance screens and messages, grouped by kind.
 */
object ResourceIds {

    object LayoutIds {
        @JvmField val awsdk_compliance_policy = R.layout.awsdk_compliance_policy
        @JvmField val awsdk_compliance_result_item = R.layout.awsdk_compliance_result_item
    }

    object MenuIds {
        @JvmField val awsdk_compliance_result_menu = R.menu.awsdk_compliance_result_menu
    }

    object DrawableIds {
        @JvmField val wipe = R.drawable.wipe
    }

    object ViewIds {
        @JvmField val actionLayout = R.id.actionLayout
        @JvmField val actionTaken = R.id.actionTaken
        @JvmField val complianceResultmenuItem = R.id.complianceResultmenuItem
        @JvmField val complianceStatus = R.id.complianceStatus
        @JvmField val continueAction = R.id.continueAction
        @JvmField val payload = R.id.payload
        @JvmField val payloadData = R.id.payloadData
        @JvmField val payloadLayout = R.id.payloadLayout
        @JvmField val policyName = R.id.policyName
        @JvmField val policyViolationAction = R.id.policyViolationAction
        @JvmField val policyViolationDetails = R.id.policyViolationDetails
        @JvmField val policyViolationImage = R.id.policyViolationImage
        @JvmField val reasonlayout = R.id.reasonlayout
        @JvmField val uiStringValue = R.id.uiStringValue
    }

    object StringIds {
        @JvmField val app_access_revoked = R.string.app_access_revoked
        @JvmField val awsdk_login_connectivity_required = R.string.awsdk_login_connectivity_required
        @JvmField val awsdk_login_dialog_max_offline_period_done = R.string.awsdk_login_dialog_max_offline_period_done
        @JvmField val awsdk_non_compliance_error_msg_security_patch = R.string.awsdk_non_compliance_error_msg_security_patch
        @JvmField val compliance_app_acess_denied = R.string.compliance_app_acess_denied
        @JvmField val compliance_app_version_msg = R.string.compliance_app_version_msg
        @JvmField val compliance_app_wipe = R.string.compliance_app_wipe
        @JvmField val compliance_os_version_msg = R.string.compliance_os_version_msg
        @JvmField val compliance_policy_violated = R.string.compliance_policy_violated
        @JvmField val compliance_security_patch_msg = R.string.compliance_security_patch_msg
        @JvmField val inactivity_compliance_desc = R.string.inactivity_compliance_desc
        @JvmField val policy_action_wipe = R.string.policy_action_wipe
    }
}
