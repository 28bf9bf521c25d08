package com.elvalio.itelmobiledialer.mobilemoney;

import java.util.ArrayList;

final class HistoryGroup
{
	   public ArrayList positions;
	   public ArrayList titles;
	   public String title = "";
	   
	   public HistoryGroup()
	   {
	      title = "";
	      positions = new ArrayList();
	      titles = new ArrayList();
	   }
}
