package com.renrotec.dressuphome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;

import com.activeandroid.query.Select;
import com.renrotec.dressuphome.model.Item;

import org.junit.Test;

public class StartTest extends GameTestBase {

    @Test
    public void firstStartLoadsCatalogueThenLaterStartReadsDatabase() throws Exception {
        assertNotNull(startGame());
        assertEquals(28, new Select().from(Item.class).execute().size());
        assertFalse(activity.getSharedPreferences("properties", Context.MODE_PRIVATE).getBoolean("firstRun", true));

        // Later start: the items come from the database.
        new Select().from(Item.class).where("name = ?", "mouth02").<Item>executeSingle().delete();
        controller.pause().stop().destroy();
        assertNotNull(startGame());
        assertEquals(27, new Select().from(Item.class).execute().size());
        assertEquals(View.VISIBLE, view(R.id.tabs).getVisibility());
    }
}
