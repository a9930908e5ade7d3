/*
 * Empty class with no fields or methods.
 */
package com.tordevia.iptv.api.result;

public class IResult {

}
