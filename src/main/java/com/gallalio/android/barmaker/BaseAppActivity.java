/*
 * Base activity that asks for the storage, phone-state and coarse-location permissions, owns a
 * banner ad view and runs the update agent on creation. requestRequiredPermissions asks only for
 * the missing permissions under request 200; onRequestPermissionsResult shows a retry/exit dialog
 * on any denial and, when all are granted, rebuilds the banner in its parent. createBannerView
 * stores the banner it builds in bannerView, which onDestroy detaches and destroys.
 */
package com.gallalio.android.barmaker;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;

import com.qq.e.ads.banner2.UnifiedBannerView;
import com.gallalio.ssaobjia.R;
import com.xiaomi.market.sdk.XiaomiUpdateAgent;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseAppActivity extends AppCompatActivity {
    private UnifiedBannerView bannerView;

    /**
     * When every permission is already granted, no request is made and onRequestPermissionsResult
     * is not called for code 200.
     */
    public final void requestRequiredPermissions(){
        String requiredPermissions[] = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_COARSE_LOCATION};
        List<String> permissionsToRequest = new ArrayList<>();

        for (String permission : requiredPermissions){
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED){
                // 没有权限
                permissionsToRequest.add(permission);
            }
        }

        if (permissionsToRequest.size() > 0){
            String[] permissions = new String[permissionsToRequest.size()];
            permissionsToRequest.toArray(permissions);

            ActivityCompat.requestPermissions(this, permissions, 200);
        }
    }



    /**
     * Builds the banner, starts loading it and keeps it in bannerView so onDestroy and the
     * permission callback can release it; the caller adds the returned view to a layout.
     */
    protected final View createBannerView(){
        bannerView = new UnifiedBannerView(this, "YOUR_GDT_APP_ID", "YOUR_GDT_BANNER_POS_ID", new BannerAdListener(this));
        bannerView.setRefresh(30);
        bannerView.loadAD();

        return bannerView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        XiaomiUpdateAgent.a();
        XiaomiUpdateAgent.update(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (bannerView!= null){
            // The view is detached from its parent before destroy so the layout no longer holds
            // it.
            ViewGroup parent = (ViewGroup) bannerView.getParent();
            if (parent != null){
                parent.removeView(bannerView);
            }
            bannerView.destroy();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Any denied entry shows a dialog that can't be cancelled, whose OK and Cancel buttons go
        // to RetryClickListener and ExitClickListener.
        if (requestCode == 200){
            for (int i = 0; i < Math.min(permissions.length, grantResults.length); i++){
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED){
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.app_name)
                            .setCancelable(false)
                            .setMessage(R.string.permission_denied)
                            .setPositiveButton(android.R.string.ok, new RetryClickListener(this))
                            .setNegativeButton(android.R.string.cancel, new ExitClickListener(this))
                            .create().show();
                    return;
                }
            }

            // Once everything is granted, the existing banner is removed, destroyed and rebuilt,
            // then added back to the same parent as its last child.
            if (bannerView != null){
                ViewGroup parent = (ViewGroup) bannerView.getParent();
                if (parent != null){
                    parent.removeView(bannerView);
                }
                bannerView.destroy();
                bannerView = (UnifiedBannerView) createBannerView();
                if (parent != null){
                    parent.addView(bannerView);
                }
            }

        }
    }
}
