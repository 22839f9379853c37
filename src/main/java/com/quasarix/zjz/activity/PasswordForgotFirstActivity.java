/*
 * Shows the title bar alone: the screen's label and back.
 */
package com.quasarix.zjz.activity;

public class PasswordForgotFirstActivity extends TitleActivity {
}
