/*
 * Subclass of LoginActivity with no added members, launched by WelcomeActivity as a separate
 * activity class.
 */
package com.evrinex.autocadws.platform.app.login;

public class LoginPortraitActivity extends LoginActivity {

}
