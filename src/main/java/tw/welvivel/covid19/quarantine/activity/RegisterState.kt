/*
 * Chooses what RegisterActivity's send button does: check the number or submit a code.
 */
package tw.welvivel.covid19.quarantine.activity

enum class RegisterState {
    NONE,
    VERIFYING
}
