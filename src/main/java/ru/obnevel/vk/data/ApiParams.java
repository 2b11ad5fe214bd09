/*
 * Holds the fixed option sets that describe an order: target country, gender and rating, social
 * network, and order kind. Each constant bundles a string id with Android resource ids for its
 * labels, and the country, gender and rating constants also carry an integer price. The parse
 * methods map an id back to a constant by scanning values() in declaration order and comparing
 * against the stored id. Country and Gender fall back to their Any constant when nothing matches,
 * while SocialType and Rate return null.
 */
package ru.obnevel.vk.data;

import ru.obnevel.vk.R;

public class ApiParams {
    /**
     * Целевая страна для заказа
     */
    public enum Country {
        /**
         * Any carries price 0 and each named country carries 1. parseString compares these id
         * strings exactly and case-sensitively.
         */
        Any      ("All",    R.string.text_country_any,     0, R.string.order_item_country_any),
        Belarus  ("BY",     R.string.text_country_belarus, 1, R.string.order_item_country_belarus),
        Russia   ("Russia", R.string.text_country_russia,  1, R.string.order_item_country_russia),
        Ukraine  ("Ukraine",R.string.text_country_ukraine, 1, R.string.order_item_country_ukraine);

        private String mId;
        private int mText;
        private int mPrice;
        private int mOrderText;

        Country(String id, int text, int price, int orderText) {
            mId = id;
            mText = text;
            mPrice = price;
            mOrderText = orderText;
        }

        public String getId() {
            return mId;
        }

        public int getText() {
            return mText;
        }

        public int getPrice() {
            return mPrice;
        }

        public int getOrderText() {
            return mOrderText;
        }

        /**
         * Returns the first constant whose stored id equals the argument. An unknown id such as
         * "RU" returns Any rather than null, and so does null, because equals is called on the
         * stored id and equals(null) is false.
         */
        public static Country parseString(String id) {
            for (int i = 0; i < Country.values().length; i++) {
                Country item = Country.values()[i];
                if (item.mId.equals(id)) {
                    return item;
                }
            }
            return Any;
        }
    }

    /**
     * Пол целевой аудитории
     */
    public enum Gender {
        /**
         * Gender keeps two ids: mFlurryId (first argument) and mId (second). Only mId is used by
         * parseString, so "boys" does not parse to Male but "boy" does.
         */
        Any   ("any",  "",      R.string.text_gender_any,    0, R.string.order_item_gender_any),
        Male  ("boys", "boy",   R.string.text_gender_male,   1, R.string.order_item_gender_male),
        Female("girls","girl",  R.string.text_gender_female, 1, R.string.order_item_gender_female);

        private String mFlurryId;
        private String mId;
        private int mText;
        private int mPrice;
        private int mOrderText;

        private Gender(String flurryId, String id, int text, int price, int orderText) {
            mFlurryId = flurryId;
            mId = id;
            mText = text;
            mPrice = price;
            mOrderText = orderText;
        }

        public String getId() {
            return mId;
        }

        public String getFlurryId() {
            return mFlurryId;
        }

        public int getText() {
            return mText;
        }

        public int getOrderText() {
            return mOrderText;
        }

        public int getPrice() {
            return mPrice;
        }

        /**
         * Same lookup as Country.parseString: an unmatched or null id yields Any.
         */
        public static Gender parseString(String id) {
            for (int i = 0; i < Gender.values().length; i++) {
                Gender item = Gender.values()[i];
                if (item.mId.equals(id)) {
                    return item;
                }
            }
            return Any;
        }
    }

    /**
     * Рейтинг целевой аудитории
     */
    public enum Rate {
        /**
         * The constants are declared so that each ordinal equals its numeric id, and parseInt
         * relies on this. Price rises by one per step, from 4 for Rate0 to 8 for Rate4.
         */
        Rate0("0", R.string.text_rate0, 4),
        Rate1("1", R.string.text_rate1, 5),
        Rate2("2", R.string.text_rate2, 6),
        Rate3("3", R.string.text_rate3, 7),
        Rate4("4", R.string.text_rate4, 8);

        private String mId;
        private int mText;
        private int mPrice;

        Rate(String id, int text, int price) {
            mId = id;
            mText = text;
            mPrice = price;
        }

        public String getId() {
            return mId;
        }

        public int getText() {
            return mText;
        }

        public int getPrice() {
            return mPrice;
        }

        /**
         * Indexes values() directly, so the value is treated as an ordinal. For example, 3 returns
         * Rate3, while -1 or 5 fall outside 0..4 and give null, so callers must handle a null
         * result.
         */
        public static Rate parseInt(int value) {
            if (value >= 0 && value <= Rate.values().length - 1) {
                return Rate.values()[value];
            }
            return null;
        }
    }

    /**
     * Тип соц. сети
     */
    public enum SocialType {
        Vk        ("vk"),
        Instagram ("instagram");

        private String mId;

        SocialType(String id) {
            mId = id;
        }

        public String getId() {
            return mId;
        }

        /**
         * Unlike Country and Gender, an unknown or null id here returns null rather than a default
         * constant.
         */
        public static SocialType parseString(String id) {
            for (int i = 0; i < SocialType.values().length; i++) {
                SocialType item = SocialType.values()[i];
                if (item.mId.equals(id)) {
                    return item;
                }
            }
            return null;
        }
    }

    /**
     * Тип заказа: лайк, fun, группа
     */
    public enum Type {
        /**
         * Type has no parse method. Each constant holds a drawable icon plus three string
         * resources, for the list title, the list description and the page title.
         */
        Like ("like", R.drawable.icon_like, R.string.wins_list_title_like, R.string.wins_list_description_like, R.string.wins_page_title_like),
        Fun  ("fun",  R.drawable.icon_fun,  R.string.wins_list_title_fun,  R.string.wins_list_description_fun,  R.string.wins_page_title_fun),
        Group("group",R.drawable.icon_group,R.string.wins_list_title_group,R.string.wins_list_description_group,R.string.wins_page_title_group);

        private String mId;
        private int mIcon;
        private int mListTitle;
        private int mListDescription;
        private int mPageTitle;

        Type(String id, int icon, int listTitle, int listDescription, int pageTitle) {
            mId = id;
            mIcon = icon;
            mListTitle = listTitle;
            mListDescription = listDescription;
            mPageTitle = pageTitle;
        }

        public String getId() {
            return mId;
        }

        public int getIcon() {
            return mIcon;
        }

        public int getListTitle() {
            return mListTitle;
        }

        public int getListDescription() {
            return mListDescription;
        }

        public int getPageTitle() {
            return mPageTitle;
        }
    }
}
