/*
 * Subclass that inherits all of CreateAccountActivity's behavior unchanged, giving the login
 * screens a separate class to launch.
 */
package com.evrinex.autocadws.platform.app.login;

public class CreateAccountPortraitActivity extends CreateAccountActivity {
}
