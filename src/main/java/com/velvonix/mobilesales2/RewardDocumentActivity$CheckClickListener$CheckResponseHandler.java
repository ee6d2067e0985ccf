/*
 * Applies the server reply to a reward document check. Unless the reply reports an error, the
 * stored promo conditions and actions for the returned promo code are replaced by the synced data
 * from the reply. The owning screen then shows the returned document code, refreshes its promo
 * view and enables its use button.
 */
package com.velvonix.mobilesales2;

import app.db.ApiClient;
import app.invoice.SyncApplier;
import app.invoice.UserSession;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public final class RewardDocumentActivity$CheckClickListener$CheckResponseHandler extends ApiClient.ResponseCallback {
        public final RewardDocumentActivity$CheckClickListener listener;

        public RewardDocumentActivity$CheckClickListener$CheckResponseHandler(RewardDocumentActivity$CheckClickListener listener) {
                this.listener = listener;
        }

        @Override
        public void onResult(JSONObject result) throws JSONException {
                RewardDocumentActivity owner = listener.owner;
                if (ApiClient.showErrorIfAny(owner, result, 2)) {
                        return;
                }
                String promoCode = result.getString("promo_code");
                // Old conditions and actions for this promo are deleted first, so applying the
                // reply replaces them instead of adding to them.
                ApiClient.database.execSQL("delete from promo_conditions where promo_code=?", new String[] { promoCode });
                ApiClient.database.execSQL("delete from promo_actions where promo_code=?", new String[] { promoCode });
                ArrayList<SyncActivity.TableDef> tables = new ArrayList<SyncActivity.TableDef>();
                SyncActivity.defineTables(tables);
                new SyncApplier(UserSession.getInstance(owner).userCode, tables).applyResponse(result);
                // setText fires the owner's text watcher, which clears documentCode and disables
                // the use button. Both are therefore set again afterwards, and this order must be
                // kept.
                owner.documentEdit.setText(result.getString("code"));
                owner.documentCode = result.getString("code");
                owner.refreshPromo();
                owner.useButton.setEnabled(true);
        }
}
