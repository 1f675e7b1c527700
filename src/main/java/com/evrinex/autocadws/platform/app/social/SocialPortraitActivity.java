/*
 * Runs the social screen as is; it adds no members of its own.
 */
package com.evrinex.autocadws.platform.app.social;

public class SocialPortraitActivity extends SocialActivity {
}
