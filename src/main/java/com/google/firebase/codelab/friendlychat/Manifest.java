/*
 * Declares a permission name as a string constant nested in a permission class.
 */
package com.google.firebase.codelab.friendlychat;

public final class Manifest { public static final class permission { public static final String C2D_MESSAGE = "com.G_C.MOF.permission.C2D_MESSAGE"; } }
