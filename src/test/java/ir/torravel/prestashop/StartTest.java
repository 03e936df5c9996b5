package ir.torravel.prestashop;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import ir.torravel.prestashop.Activities.MainActivity;

/** Job 1: the app starts, loads the shop and shows the home page that the server serves. */
public class StartTest extends AppTestBase {

    @Test
    public void startsAndShowsHomePage() {
        MainActivity main = startToHome();
        String screen = text(main);
        assertTrue(screen, screen.contains("Table lamp"));
    }
}
