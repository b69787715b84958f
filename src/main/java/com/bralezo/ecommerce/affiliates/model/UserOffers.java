/*
 * Builds an ordered list of timed offers from a JSON array. Prices come from Firebase Remote
 * Config, and each offer's start time is kept in saved user data under "user_offers", keyed by
 * offer id. The offers run as a chain: Init starts the first one if it has never started, and
 * HasExpired(index) starts the next offer once the one at index has run out. Init must run before
 * any accessor that takes an index, because only Count copes with the list not existing yet. Every
 * start time is written through Offer.Active, which updates the shared JSON map and saves it.
 */
package com.bralezo.ecommerce.affiliates.model;

import android.app.Activity;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.bralezo.ecommerce.affiliates.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserOffers {
    private static final String USER_OFFERS = "user_offers";
    private Activity activity;
    /**
     * Maps each offer id, such as "Offer_1", to its start time in epoch milliseconds. It is loaded
     * in Init and rewritten and saved by every Offer.Active call.
     */
    JSONObject userOffers;

    class Offer {
        String oldPrice;
        String currentPrice;
        String id;
        long duration;
        String reason;
        String reasonID;
        String url;
        String discount;
        String state;
        long startTime;


        /**
         * These prices stay in place when the matching remote config value is empty. A startTime
         * of -1 marks an offer that has not started.
         */
        Offer() {
            oldPrice = "100";
            currentPrice = "50";
            discount = "";
            startTime = -1;
        }

        /**
         * An offer that has not started never counts as expired. A negative duration means the
         * offer has no time limit: it then expires only when its reason is "video" and lesson
         * reasonID is completed, and otherwise never. A timed offer that started at 1,000 with a
         * duration of 3,600,000 expires at 3,601,000.
         */
        public boolean HasExpired() {
            boolean expired = false;
            if (startTime != -1) {
                if (duration < 0) {
                    if (reason.equals("video"))
                        expired = UserData.Instance().LessonCompleted(reasonID);
                } else {
                    long actualTime = Calendar.getInstance().getTimeInMillis();
                    if (actualTime >= startTime + duration)
                        expired = true;
                }
            }
            return expired;
        }

        /**
         * The start time is set in memory before saving, so it still holds if the put or the save
         * throws. Such errors are swallowed.
         */
        public void Active(long at) {
            startTime = at;
            try {
                userOffers.put(id, startTime);
                Utils.SaveUserData(USER_OFFERS, userOffers.toString(), activity);
            } catch (Exception e) {}
        }

        public String GetOldPrice() { return oldPrice; }

        public String GetPrice() { return currentPrice; }

        public long StartedAt() { return startTime; }

        public long Duration() { return duration; }

        public String GetUrl() { return url; }

        /**
         * The result goes negative once the end time has passed.
         */
        public long GetTimeRemaining() {
            long actualTime = Calendar.getInstance().getTimeInMillis();
            return (startTime + duration) - actualTime;
        }

        public String GetState() {
            return state;
        }
    }

    private ArrayList<Offer> offers;

    public UserOffers() {
        offers = null;
    }

    /**
     * Only the first call builds the list; a later call just replaces the activity. Ids come from
     * the array position and are 1-based, so entry 0 is "Offer_1" with price key "PriceOffer_1".
     * An entry that lacks "url" or "duration" is skipped, but the ids of later entries keep their
     * positions, so list index and id number can then drift apart.
     */
    public void Init(Activity activity, JSONArray offersData) {
        this.activity = activity;
        if (offers == null) {
            offers = new ArrayList();
            userOffers = Utils.RetrieveSavedDataObject(USER_OFFERS, activity);
            FirebaseRemoteConfig mRemoteConfig = FirebaseRemoteConfig.getInstance();
            String oldPrice = mRemoteConfig.getString("PriceBefore");
            for (int i = 0; i < offersData.length(); i++) {
                try {
                    Offer offer = new Offer();
                    JSONObject json = offersData.getJSONObject(i);
                    String id = "Offer_" + (i + 1);
                    String url = json.getString("url");
                    long duration = json.getLong("duration");
                    String reason = json.optString("reason");
                    String reasonID = json.optString("reasonID");
                    String discount = json.optString("discount");
                    String state = json.optString("state");
                    String price = mRemoteConfig.getString("Price" + id);

                    offer.id = id;
                    offer.url = url;
                    // duration is given in hours
                    offer.duration = duration * 60 * 60 * 1000;
                    offer.reason = reason;
                    offer.reasonID = reasonID;
                    offer.discount = discount;
                    offer.state = state;
                    // Restores a saved start time, or -1 if this offer has never been started.
                    offer.startTime = userOffers.optLong(offer.id, -1);
                    // Only array position 0 starts itself, on the first load. If that entry fails
                    // to parse, no offer starts here.
                    if (i == 0 && offer.startTime == -1) {
                        offer.Active(Calendar.getInstance().getTimeInMillis());
                    }
                    if (oldPrice != null && !oldPrice.equals(""))
                        offer.oldPrice = oldPrice;
                    if (price != null && !price.equals(""))
                        offer.currentPrice = price;
                    offers.add(offer);
                } catch (Exception e) {}
            }
        }
    }

    public int Count() {
        return offers == null ? 0 : offers.size();
    }

    /**
     * When offer index expires, this starts the next offer at this one's exact end time rather
     * than now, so the chain has no gap. An offer with no time limit has no end time, so the next
     * one starts now. The last offer is never reported as expired.
     */
    public boolean HasExpired(int index) {
        boolean expired = offers.get(index).HasExpired();
        if (expired) {
            int nextIndex = index + 1;
            if (nextIndex < offers.size()) {
                // The next offer is started only if it has not already started, so repeated checks
                // never move its start time.
                if (offers.get(nextIndex).StartedAt() == -1) {
                    offers.get(nextIndex).Active(offers.get(index).Duration() < 0 ? Calendar.getInstance().getTimeInMillis()
                            : offers.get(index).StartedAt() + offers.get(index).Duration());
                }
            } else
                expired = false;
        }
        return expired;
    }

    /**
     * Checking an offer can start the next one as a side effect, through HasExpired.
     */
    public boolean IsActive(int index) {
        if (offers.get(index).StartedAt() != -1) {
            return !HasExpired(index);
        }
        return false;
    }

    public String GetOldPrice(int index) {
        return offers.get(index).GetOldPrice();
    }

    public String GetPrice(int index) {
        return offers.get(index).GetPrice();
    }

    public String GetUrl(int index) { return offers.get(index).GetUrl(); }

    /**
     * A remaining time of at least one whole day is shown as days rounded up by one: 129,600,000
     * ms (1.5 days) gives toDays 1 and so "2 dias". A time under a day is shown as HH:MM:SS, so
     * 3,723,000 ms gives "01:02:03". A negative remaining time gives "".
     */
    public String GetTimeRemaining(int index) {
        long timeRemaining = offers.get(index).GetTimeRemaining();
        long days = TimeUnit.MILLISECONDS.toDays(timeRemaining);

        if (days >= 1)
            return "" + (days + 1) + " dias";
        else {
            if (timeRemaining >= 0) {
                return String.format("%02d:%02d:%02d",
                    TimeUnit.MILLISECONDS.toHours(timeRemaining),
                    TimeUnit.MILLISECONDS.toMinutes(timeRemaining) -
                    TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(timeRemaining)),
                    TimeUnit.MILLISECONDS.toSeconds(timeRemaining) -
                    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(timeRemaining))
                );
            } else {
                return "";
            }
        }
    }

    public String GetDiscount(int index) { return offers.get(index).discount; }

    public String GetState(int index) { return offers.get(index).state; }

}
