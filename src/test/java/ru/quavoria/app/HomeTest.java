package ru.quavoria.app;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    @Test
    public void launchShowsTheHomeCards() {
        TestSupport.device();
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        var texts = TestSupport.texts(activity.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.containsAll(java.util.List.of(
                "Первая смена бесплатно", "Подготовка к смене", "Город работы", "Виджет заказа",
                "Главная", "Карта", "Профиль")));
    }
}
