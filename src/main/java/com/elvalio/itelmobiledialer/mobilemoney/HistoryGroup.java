/*
 * Plain holder for a currency and two untyped lists, all starting empty rather than null.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import java.util.ArrayList;

final class HistoryGroup
{
	   public ArrayList operators;
	   public ArrayList topUps;
	   public String currency = "";
	   
	   public HistoryGroup()
	   {
	      currency = "";
	      operators = new ArrayList();
	      topUps = new ArrayList();
	   }
}
