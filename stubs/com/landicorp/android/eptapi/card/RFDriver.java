/*
 * Stand-in for the terminal's device SDK (com.landicorp.android.eptapi): the driver of an
 * activated contactless card.
 */
package com.landicorp.android.eptapi.card;

public class RFDriver {
}
