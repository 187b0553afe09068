package com.lanrilor.privacy.ui

import android.graphics.Typeface

/**
 * One row of a privacy list: its texts, the screen it opens and, for device-management rows,
 * which section it stands for.
 */
class AWPrivacyData {
    var title: String? = null
    var detailsTitle: String? = null
    var fragmentType: AWPrivacyFragmentsType? = null
    var itemType: DeviceManagementItemType? = null
    var typeface: Typeface? = null

    /** The three device-management sections; the name travels as a fragment argument. */
    enum class DeviceManagementItemType {
        WhatWeCannotSee,
        WhatWeCollect,
        HowWeCanProtectYou
    }
}
