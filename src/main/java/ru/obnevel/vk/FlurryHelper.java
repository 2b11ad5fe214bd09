/*
 * Static wrappers that send analytics events through FlurryAgent, each with a fixed event name and
 * usually a string-to-string parameter map. Numbers become decimal strings through concatenation,
 * and ApiParams values become their getId strings, except gender, which uses getFlurryId. The Load
 * methods start a timed event and return a TimedEvent holding the same name. The caller calls
 * end() on it when the load finishes, which closes the timed event. There is no shared state; each
 * call builds its own map.
 */
package ru.obnevel.vk;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

import ru.obnevel.vk.data.ApiParams;

public class FlurryHelper
{
	/**
	 * The screen name is sent under the "page" key.
	 */
	public static void logShowPage(String screen)
	{
		Map<String, String> eventParams = new HashMap<String, String>();
		eventParams.put("page", screen);
		FlurryAgent.logEvent("ShowPage", eventParams);
	}

	/**
	 * This method and the next three share the "tab" key and differ only in event name.
	 */
	public static void logPhotoFilterTab(String tab)
	{
		Map<String, String> eventParams = new HashMap<String, String>();
		eventParams.put("tab", tab);
		FlurryAgent.logEvent("PhotoFilterTab", eventParams);
	}

	public static void logFansFilterTab(String tab)
	{
		Map<String, String> eventParams = new HashMap<String, String>();
		eventParams.put("tab", tab);
		FlurryAgent.logEvent("FansFilterTab", eventParams);
	}

	public static void logGuestsFilterTab(String tab)
	{
		Map<String, String> eventParams = new HashMap<String, String>();
		eventParams.put("tab", tab);
		FlurryAgent.logEvent("GuestsFilterTab", eventParams);
	}

	public static void logAddSubscriberTab(String tab)
	{
		Map<String, String> eventParams = new HashMap<String, String>();
		eventParams.put("tab", tab);
		FlurryAgent.logEvent("AddSubscriberTab", eventParams);
	}

	/**
	 * The result text is passed through unchanged under "result".
	 */
	public static void logFirstPromoActivation(String result)
	{
		Map<String, String> eventParams = new HashMap<String, String>();
		eventParams.put("result", result);
		FlurryAgent.logEvent("FirstPromoActivation", eventParams);
	}

	/**
	 * Uses the overload without a map, so the event has no parameters.
	 */
	public static void logPromoCodeShared()
	{
		FlurryAgent.logEvent("PromoCodeShared");
	}

	/**
	 * None of the ApiParams arguments may be null, since each one is dereferenced. count becomes a
	 * decimal string, for example 50 gives "50", and gender goes under "sex" through getFlurryId
	 * instead of getId.
	 */
	public static void logMakeOrder(ApiParams.Type type, int count, ApiParams.Country country, ApiParams.Gender gender, ApiParams.Rate rate)
	{
		Map<String, String> eventParams = new HashMap<String, String>();
		eventParams.put("type", type.getId());
		eventParams.put("count", "" + count);
		eventParams.put("country", country.getId());
		eventParams.put("sex", gender.getFlurryId());
		eventParams.put("rate", rate.getId());
		FlurryAgent.logEvent("MakeOrder", eventParams);
	}

	/**
	 * amount is stored as a decimal string next to the caller's result text.
	 */
	public static void logBuyCoins(int amount, String result)
	{
		Map<String, String> eventParams = new HashMap<String, String>();
		eventParams.put("amount", "" + amount);
		eventParams.put("result", result);
		FlurryAgent.logEvent("BuyCoins", eventParams);
	}

	public static void logCompleteTask(ApiParams.Type type, String result)
	{
		Map<String, String> eventParams = new HashMap<String, String>();
		eventParams.put("type", type.getId());
		eventParams.put("result", result);
		FlurryAgent.logEvent("CompleteTask", eventParams);
	}

	public static void logNoNewTasks(ApiParams.Type type)
	{
		Map<String, String> eventParams = new HashMap<String, String>();
		eventParams.put("type", type.getId());
		FlurryAgent.logEvent("NoNewTasks", eventParams);
	}

	/**
	 * Holds only the event name. end() passes it to FlurryAgent.endTimedEvent, so it must match
	 * the name given to logEvent when the event was started.
	 */
	public static class TimedEvent
	{
		private String mName;

		public TimedEvent(String name)
		{
			mName = name;
		}

		public void end()
		{
			FlurryAgent.endTimedEvent(mName);
		}
	}

	public static TimedEvent logLoadPhotos()
	{
		// The true flag starts a timed event, and the returned object carries the same
		// "LoadPhotos" name so that end() closes it.
		FlurryAgent.logEvent("LoadPhotos", true);
		return new TimedEvent("LoadPhotos");
	}

	public static TimedEvent logLoadFriendsRating()
	{
		FlurryAgent.logEvent("LoadFriendsRating", true);
		return new TimedEvent("LoadFriendsRating");
	}

	public static TimedEvent logLoadOrders()
	{
		FlurryAgent.logEvent("LoadOrders", true);
		return new TimedEvent("LoadOrders");
	}

	/**
	 * The type parameter is attached only when the event starts, because end() passes nothing but
	 * the name.
	 */
	public static TimedEvent logLoadTask(ApiParams.Type type)
	{
		Map<String, String> eventParams = new HashMap<String, String>();
		eventParams.put("type", type.getId());
		FlurryAgent.logEvent("LoadTask", eventParams, true);
		return new TimedEvent("LoadTask");
	}

	public static TimedEvent logLoadGuests()
	{
		FlurryAgent.logEvent("LoadGuests", true);
		return new TimedEvent("LoadGuests");
	}

	public static TimedEvent logLoadLikers()
	{
		FlurryAgent.logEvent("LoadLikers", true);
		return new TimedEvent("LoadLikers");
	}

	public static TimedEvent logLoadGroups()
	{
		FlurryAgent.logEvent("LoadGroups", true);
		return new TimedEvent("LoadGroups");
	}

	/**
	 * The caller's info text goes under the "data" key.
	 */
	public static void logGetDataError(String info)
	{
		Map<String, String> eventParams = new HashMap<String, String>();
		eventParams.put("data", info);
		FlurryAgent.logEvent("GetDataError", eventParams);
	}

	/**
	 * This method and the following push, guest, account and banner loggers pass an empty map, so
	 * their events carry no parameters.
	 */
	public static void logPushAddFriend()
	{
		Map<String, String> eventParams = new HashMap<String, String>();
		FlurryAgent.logEvent("PushAddFriend", eventParams);
	}

	public static void logPushFinishOrder()
	{
		Map<String, String> eventParams = new HashMap<String, String>();
		FlurryAgent.logEvent("PushFinishOrder", eventParams);
	}

	public static void logShowAllGuests()
	{
		Map<String, String> eventParams = new HashMap<String, String>();
		FlurryAgent.logEvent("ShowAllGuests", eventParams);
	}

	public static void logAddAccount()
	{
		Map<String, String> eventParams = new HashMap<String, String>();
		FlurryAgent.logEvent("AddAccount", eventParams);
	}

	public static void logSmallBanner()
	{
		Map<String, String> eventParams = new HashMap<String, String>();
		FlurryAgent.logEvent("SmallBanner", eventParams);
	}

	public static void logFullscreenBanner()
	{
		Map<String, String> eventParams = new HashMap<String, String>();
		FlurryAgent.logEvent("FullscreenBanner", eventParams);
	}
}
