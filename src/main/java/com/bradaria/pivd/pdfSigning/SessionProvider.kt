package com.bradaria.pivd.pdfSigning

import com.yubico.yubikit.piv.PivSession

/**
 * Runs the actions within the callback with a PIV session.
 * The session passed to the callback may be null.
 */
interface SessionProvider {
    /**
     * The session may only be used inside the block, and callers must handle a null session.
     */
    fun useSession(block: (session: PivSession?) -> Unit)
}
