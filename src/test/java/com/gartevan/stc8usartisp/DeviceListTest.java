package com.gartevan.stc8usartisp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DeviceListTest {

    /**
     * Builds a new row view for the position, passing no convertView, and reads its name text.
     */
    private static String row(ListView list, int position) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.tv_device_name))
                .getText().toString();
    }

    @Test
    public void listsTheUsersDeviceTypesAndOpensTheTappedOne() throws Exception {
        ServerSession.signIn("tester", "secret123");
        DeviceSelectionActivity activity = Robolectric.buildActivity(DeviceSelectionActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.listView_devices);
        ListAdapter adapter = list.getAdapter();
        // The list fills after the server answers, so the main looper is idled until rows appear.
        ServerSession.await(() -> adapter.getCount() > 0);
        assertEquals(2, adapter.getCount());
        assertEquals("STC8H 控制板", row(list, 0));
        assertEquals("STC8G 传感器", row(list, 1));

        shadowOf(list).performItemClick(1);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SystemUpgradeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(2, next.getIntExtra("deviceTypeId", -1));

        // Back to the sign-in screen, with no sign-out: the next user sees only their own types.
        activity.findViewById(R.id.btn_back).performClick();
        assertEquals(LoginActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // logIn keeps the cached device list, so the single row shows that the second user's own
        // types replace the first user's two.
        ServerSession.logIn("solo", "solo456");
        ListView second = Robolectric.buildActivity(DeviceSelectionActivity.class).setup().get()
                .findViewById(R.id.listView_devices);
        ServerSession.await(() -> second.getAdapter().getCount() > 0);
        assertEquals(1, second.getAdapter().getCount());
        assertEquals("STC8H 控制板", row(second, 0));
    }

    @Test
    public void failedLoadShowsTheTwoTipRows() throws Exception {
        // With the session cleared and no one signed in, the load fails and the screen shows tip
        // rows instead of device types.
        ServerSession.fresh();
        DeviceSelectionActivity activity = Robolectric.buildActivity(DeviceSelectionActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.listView_devices);
        ServerSession.await(() -> list.getAdapter().getCount() > 0);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("暂无设备数据", row(list, 0));
        assertEquals("请检查网络", row(list, 1));
        assertEquals("设备列表加载失败", ShadowToast.getTextOfLatestToast());
    }
}
