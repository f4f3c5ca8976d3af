/*
 * Five security levels declared from Lowest to Highest; ordinal() rises in that order.
 */
package com.dalvinex.detreclib.authentication;

public enum FaceAuthenticationSecurityLevel
{
    Lowest,
    Low,
    Normal,
    High,
    Highest;
}
