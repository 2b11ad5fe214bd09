/*
 * Tests the account manager screen against the test server: adding a second account for coins,
 * switching between accounts, removing accounts, and a payment the server refuses. Each test
 * starts with openAccounts, which signs in account 1001, sets its server balance, refreshes the
 * app's copy of it, opens the third tab and pushes the manager. Later steps find rows by their
 * leading text with row and read the active account's id with activeId. The mActivity field
 * carries the activity from openAccounts to ratingPage and the pushed screens.
 */
package ru.obnevel.vk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.TabWidget;

import com.vk.sdk.VKAccessToken;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import ru.obnevel.vk.data.Data;

/** The screen is tall enough for every row of the lists. */
@Config(qualifiers = "h1000dp")
public class AccountsTest extends StandInTest {

    private MainActivity mActivity;

    @Test
    public void addSwitchAndRemoveAnAccount() {
        // Starting at 80 coins leaves 30 after the 50-coin price of the added account.
        View manager = openAccounts(80);
        String account = System.getProperty("vk.account");
        // The vk.account property picks the account the next sign-in returns, so the added account
        // becomes 1002; the finally block restores the old value so later sign-ins are unchanged.
        System.setProperty("vk.account", "anna_smirnova");
        try {
            row(manager, "Добавить аккаунт").performClick();
            waitFor(() -> dialogText().contains("стоит 50 монет"));
            // textButton2 is the confirming button of the price dialog; pressing it spends the
            // coins and starts the sign-in.
            ShadowDialog.getLatestDialog().findViewById(R.id.textButton2).performClick();
            waitFor(() -> activeId() == 1002);
        } finally {
            System.setProperty("vk.account", account);
        }
        // The payment is taken on the server: 80 - 50 = 30.
        assertEquals(30, server.backend.user(1001).balance);
        // Each row shows the name and the balance on separate lines; Anna's 500 is her own server
        // balance.
        waitFor(() -> texts(manager).contains("Ivan Petrov\n30") && texts(manager).contains("Anna Smirnova\n500"));

        // The pages follow the active account: Anna's friends, then Ivan's.
        waitFor(() -> texts(ratingPage()).contains("Dmitry"));
        // The tasks screen shows the balance of whichever account is active.
        FullDialogWins wins = new FullDialogWins(mActivity);
        // The tasks screen is pushed while Anna is active, so switching to Ivan below must change
        // its coin text in place.
        mActivity.pushView(wins);
        assertEquals("500", text(wins, R.id.textCoins));
        row(manager, "Ivan Petrov").performClick();
        assertEquals(1001, activeId());
        assertEquals("30", text(wins, R.id.textCoins));
        mActivity.popView();
        // Waiting for Sergei and no Dmitry proves the rating page reloaded for Ivan.
        waitFor(() -> texts(ratingPage()).contains("Sergei") && !texts(ratingPage()).contains("Dmitry"));

        // Deleting the inactive account leaves one user and keeps 1001 active.
        row(manager, "Anna Smirnova").findViewById(R.id.buttonDelete).performClick();
        assertEquals(1, Data.getInstance().getUsers().size());
        waitFor(() -> !texts(manager).contains("Anna"));
        assertEquals(1001, activeId());
    }

    @Test
    public void removingTheLastAccountSignsOutAndSignInStartsAgain() {
        View manager = openAccounts(80);
        // Removing the only account must end the session: no users, no access token and no site
        // cookie.
        row(manager, "Ivan Petrov").findViewById(R.id.buttonDelete).performClick();
        assertTrue(Data.getInstance().getUsers().isEmpty());
        assertNull(VKAccessToken.currentToken());
        assertNull(CookieManager.getInstance().getCookie(Data.SITE_NAME));
        // The ended session asks for a sign-in, which brings the account back.
        waitFor(() -> Data.getInstance().getActiveUser() != null);
        assertEquals(1001, activeId());
    }

    @Test
    public void paymentRefusedByTheServerSignsNoOneIn() {
        View manager = openAccounts(80);
        // The server's balance is lower than the one the app last read.
        server.backend.user(1001).balance = 10;
        row(manager, "Добавить аккаунт").performClick();
        waitFor(() -> dialogText().contains("стоит 50 монет"));
        ShadowDialog.getLatestDialog().findViewById(R.id.textButton2).performClick();
        waitFor(() -> dialogText().contains("Не удалось выполнить запрос"));
        assertEquals(1, Data.getInstance().getUsers().size());
        // A refused payment takes nothing: the server balance stays at 10.
        assertEquals(10, server.backend.user(1001).balance);
        assertFalse(texts(manager).contains("Anna"));
    }

    /** Signs in with the given balance, shows the Rating page and pushes the account manager. */
    private View openAccounts(int balance) {
        mActivity = startApp();
        ViewGroup views = mActivity.findViewById(R.id.layoutViews);
        // The full-screen ad on top of the view stack marks that sign-in and the settings have
        // finished.
        waitFor(() -> views.getChildAt(views.getChildCount() - 1) instanceof AppAdFull);
        server.backend.user(1001).balance = balance;
        // The app keeps its own copy of the balance; waiting until it equals the new value makes
        // the manager show it.
        mActivity.rlStartUpdateUser();
        waitFor(() -> Data.getInstance().getActiveUser().getRlUser().getBalance() == balance);
        ((TabWidget) mActivity.findViewById(R.id.tabWidget)).getChildTabViewAt(2).performClick();
        View manager = new FullDialogAccountManager(mActivity);
        mActivity.pushView(manager);
        waitFor(() -> texts(manager).contains("Ivan Petrov\n" + balance) && texts(manager).contains("Добавить аккаунт"));
        return manager;
    }

    private View ratingPage() {
        ViewGroup pages = mActivity.findViewById(R.id.layoutPages);
        // Index 2 is the page of the third tab, the one openAccounts selects.
        return pages.getChildAt(2);
    }

    private static long activeId() {
        return Data.getInstance().getActiveUser().getVkUser().getId();
    }

    /** The tappable background of the row whose texts start with title. */
    private static View row(View manager, String title) {
        // Only rows the list has laid out are searched, which is why the class asks for a tall
        // screen; an unknown title fails with the list's texts.
        ViewGroup list = manager.findViewById(R.id.listItems);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (texts(row).startsWith(title)) return row.findViewById(R.id.bgItem);
        }
        throw new AssertionError("no row " + title + " in " + texts(list));
    }
}
