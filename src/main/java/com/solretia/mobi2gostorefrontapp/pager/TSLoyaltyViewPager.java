/*
 * Declares an empty public class in the pager package with no fields or methods.
 */
package com.solretia.mobi2gostorefrontapp.pager;

public class TSLoyaltyViewPager {
}
