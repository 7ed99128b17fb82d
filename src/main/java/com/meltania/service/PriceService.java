/*
 * Converts a Quotation into a PriceData record, choosing which fields to fill from the quotation's
 * code. Sell-side codes ending in _PS carry the last trade price as the ask price, plus high and
 * low. Buy-side codes ending in _PB carry it as the bid price. The listed market codes take their
 * first-level ask and bid and are renamed through mapCode. Any other code yields only its code and
 * the quote time.
 */
package com.meltania.service;

import com.meltania.model.PriceData;
import com.meltania.model.Quotation;

import java.time.ZoneId;

public class PriceService {
	public static PriceData getPrice(Quotation quotation) {
		// A null quotation or code returns null rather than an empty record.
		if (quotation == null || quotation.getCode() == null) {
			return null;
		}
		String code = quotation.getCode();
		String newcode = null;
		// Drops the last underscore segment, e.g. "JZJ_au_PS" and "JZJ_au_PB" both become
		// "JZJ_au", so the sell and buy quotes for one metal share a code.
		if (code.indexOf("_") >= 0) {
			newcode = code.substring(0, code.lastIndexOf("_"));
		}
		PriceData pd = new PriceData();
		// The quote time is read back in the zone the decoder made it in and stored as epoch
		// seconds. A null quote time throws here, before the code is checked.
		pd.setQuoteTime(quotation.getQuoteTime().atZone(ZoneId.systemDefault()).toEpochSecond());
		switch (code) {
		case "JZJ_au_PS":
		case "JZJ_pd_PS":
		case "JZJ_ag_PS":
		case "JZJ_pt_PS":
		case "RH_JZL_PS":
		case "JZJ_IR_PS":
		case "JZJ_RU_PS":
			// 销售
			if(quotation.getRt() != null) {
				pd.setAskprice(quotation.getRt().getLast());
			}
			pd.setHigh(quotation.getHigh());
			pd.setLow(quotation.getLow());
			pd.setCode(newcode);
			break;
		case "JZJ_au_PB":
		case "JZJ_pd_PB":
		case "JZJ_ag_PB":
		case "JZJ_pt_PB":
		case "RH_JZL_PB":
		case "JZJ_IR_PB":
		case "JZJ_RU_PB":
			// 收购
			if (quotation.getRt() != null) {
				pd.setBidprice(quotation.getRt().getLast());
			}
			pd.setCode(newcode == null ? code : newcode);
			break;
		case "Au(T+D)":
		case "Ag(T+D)":
		case "XAP":
		case "XPD":
		case "USDCNH":
		case "XAU":
		case "XAG":
		case "Au99.99":
		case "Pt99.95":
		case "GLNC":
		case "PLNC":
		case "RH":
		case "SLNC":
		case "PANC":
			// Only the first depth level is used. A missing or empty price array leaves that side
			// unset.
			if (quotation.getRt() != null && quotation.getRt().getAskPrice() != null
					&& quotation.getRt().getAskPrice().length > 0) {
				pd.setAskprice(quotation.getRt().getAskPrice()[0]);
			}
			pd.setHigh(quotation.getHigh());
			pd.setLow(quotation.getLow());
			if (quotation.getRt() != null && quotation.getRt().getBidPrice() != null
					&& quotation.getRt().getBidPrice().length > 0) {
				pd.setBidprice(quotation.getRt().getBidPrice()[0]);
			}
			pd.setCode(mapCode(code));
			break;
		// Unrecognized codes keep their quote time and original code but get no prices.
		default:
			pd.setCode(code);
		}
		return pd;
	}
	private static String mapCode(String code) {
		switch (code) {
		case "Au(T+D)":
			return "SG5106";
		case "Ag(T+D)":
			return "SG5108";
		case "XAP":
			return "XPTUSD";
		case "XPD":
			return "SG5123";
		case "USDCNH":
			return code;
		case "XAU":
			return "CFDXAU";
		case "XAG":
			return "XAGUSD";
		case "Au99.99":
			return "SG5101";
		case "Pt99.95":
			return "SG5103";
		case "GLNC":
			return "GC";
		case "PLNC":
			return "PL";
		case "RH":
			return "RH";
		case "SLNC":
			return "CFDXAG";
		case "PANC":
			return "PA";
		// Codes without an entry pass through unchanged, as USDCNH does explicitly.
		default:
			return code;
		}
	}
}
