/*
 * Exposes the derived credentials store; implementations may return null.
 */
package derived.credentials.provider

interface DerivedCredentialsComponent {

    fun getDerivedStore(): DerivedCredentialsStore?
}
