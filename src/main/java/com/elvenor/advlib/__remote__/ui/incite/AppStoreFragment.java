package com.elvenor.advlib.__remote__.ui.incite;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.elvenor.advlib.__remote__.core.ICliUtils;
import com.elvenor.advlib.__remote__.core.proto.response.AdsObject;
import com.elvenor.advlib.ui.front.TaskCenterRefreshListener;

import java.util.List;

/**
 * The app-store page of the task center: the apps the coin server offers, each with the coins it
 * earns.
 */
public class AppStoreFragment extends Fragment {

    public static final String LIST_URL = "https://coin.adsdk.example/appstore/list.json";
    /** coin_type of the task center's args: 1 shows coins six times. */
    private static int coinType;

    private LinearLayout list;
    private List<AdsObject> apps;

    /** The app list as the coin server answers it. */
    public static class AppList extends ResponseBody {
        public List<AdsObject> data;
    }

    public static AppStoreFragment newInstance(Bundle args) {
        coinType = args == null ? 0 : args.getInt("coin_type");
        AppStoreFragment fragment = new AppStoreFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The coins shown for coin earned coins, by the task center's coin_type.
     */
    public static int getCoin(int coin) {
        return coinType == 1 ? coin * 6 : coin;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ScrollView scroll = new ScrollView(getActivity());
        list = new LinearLayout(getActivity());
        list.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(list);
        if (apps == null) {
            refresh(getActivity(), null);
        } else {
            showApps();
        }
        return scroll;
    }

    /**
     * Loads the app list again and shows it; listener (may be null) is told when done.
     */
    public void refresh(Context context, final TaskCenterRefreshListener listener) {
        HttpLite.get().doGet(LIST_URL, null, new HttpLite.HttpCallback<AppList>() {
            @Override
            public void onSuccess(AppList body) {
                if (body != null && body.getCode() == 1 && body.data != null) {
                    apps = body.data;
                    showApps();
                }
                if (listener != null) {
                    listener.onRefreshComplete();
                }
            }

            @Override
            public void onFail(Exception e) {
                super.onFail(e);
                if (listener != null) {
                    listener.onRefreshComplete();
                }
            }
        });
    }

    private void showApps() {
        if (list == null) {
            return;
        }
        list.removeAllViews();
        int pad = ICliUtils.PixelUtils.dp2px(list.getContext(), 12);
        for (AdsObject app : apps) {
            TextView row = new TextView(list.getContext());
            row.setPadding(pad, pad, pad, pad);
            String name = app.native_material == null ? "" : app.native_material.app_name;
            int coin = app.native_material == null ? 0 : app.native_material.coin;
            row.setText(name + "  +" + getCoin(coin) + "金币");
            list.addView(row);
        }
    }
}
