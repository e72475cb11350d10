/*
 * Runs the in-game screen. onCreate checks for a connected GameSession, installs the baked region
 * and mesh assets into their stores, builds a GameConnection over a shared WorldState, binds both
 * to the surface view and starts the connection on its own thread. The buttons toggle the engine's
 * inventory overlay and wear mode, open the bank or log out, and a HUD runnable posted every 400
 * ms reads the WorldState to refresh the status text and HP bar. shutdown dismisses the dialog,
 * stops the connection, interrupts the network thread and clears the session; it runs on logout
 * and again from onDestroy once the activity is finishing.
 */
package com.valnenia.mobile.ui;

import android.app.AlertDialog;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.valnenia.gamecore.cache.BakedMeshInstaller;
import com.valnenia.gamecore.cache.BakedRegionInstaller;
import com.valnenia.gamecore.cache.MeshStore;
import com.valnenia.gamecore.cache.RegionStore;
import com.valnenia.gamecore.ui.ItemPalette;
import com.valnenia.gamecore.util.AppLog;
import com.valnenia.mobile.R;
import com.valnenia.mobile.net.GameConnection;
import com.valnenia.mobile.net.GameSession;
import com.valnenia.mobile.net.WorldState;

public class GameActivity extends AppCompatActivity {
    private GameSurfaceView surface;
    private GameConnection connection;
    /**
     * One WorldState is handed to both the connection and the surface view, and read by the HUD
     * tick and the inventory dialog.
     */
    private final WorldState world = new WorldState();
    private Thread networkThread;
    private boolean userLogout;
    private String username = "player";
    /**
     * Flipped by the wear button, pushed to the engine and shown in the inventory dialog summary.
     */
    private boolean wearMode;

    /**
     * Kept so that opening the dialog again dismisses the previous one first, and so shutdown can
     * dismiss it.
     */
    private AlertDialog invDialog;

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        AppLog.i("Game", "onCreate");
        setContentView(R.layout.activity_game);
        TextView status = findViewById(R.id.gameStatus);
        TextView hint = findViewById(R.id.gameHint);
        ProgressBar hpBar = findViewById(R.id.hpBar);
        Button logout = findViewById(R.id.btnLogout);
        Button btnInv = findViewById(R.id.btnInv);
        Button btnWear = findViewById(R.id.btnWearMode);
        Button btnBank = findViewById(R.id.btnBank);
        surface = findViewById(R.id.gameSurface);
        username = getIntent().getStringExtra("username");
        if (username == null) username = "player";
        int rights = getIntent().getIntExtra("rights", 0);
        GameSession sess = GameSession.getActive();
        // Without a live session the screen only shows a message and Logout just finishes. The
        // early return skips the connection, the other listeners and the HUD loop, so connection
        // and networkThread stay null, which is why shutdown null-checks them.
        if (sess == null || !sess.isConnected()) {
            AppLog.w("Game", "No session");
            status.setText("No session — login again.");
            logout.setOnClickListener(v -> finish());
            return;
        }
        status.setText(username + " · rights " + rights);
        AppLog.i("Game", "Session OK user=" + username + " rights=" + rights);
        // A throw here skips the rest of this block, for example setting the mesh directory, but
        // it is only logged and setup continues.
        try {
            RegionStore.get().clear();
            BakedRegionInstaller.installFromAssets(this);
            RegionStore.get().setRegionsDir(BakedRegionInstaller.regionsDir(this));
            BakedMeshInstaller.installFromAssets(this);
            MeshStore.get().setMeshesDir(BakedMeshInstaller.meshesDir(this));
        } catch (Throwable t) {
            AppLog.e("Game", "baked region/mesh install failed", t);
        }
        // The connection is built before bind so the surface's action listener can forward to it.
        // It then runs on the "anubis-game" thread.
        connection = new GameConnection(sess, world);
        surface.bind(world, connection);
        networkThread = new Thread(connection, "anubis-game");
        networkThread.start();
        // Besides toggling the engine overlay, this opens the dialog. Any failure shows its
        // exception class name in the status line.
        btnInv.setOnClickListener(v -> {
            try {
                if (surface != null && surface.getEngine() != null)
                    surface.getEngine().toggleInventory();
                AppLog.i("INV", "open dialog + overlay");
                showInventoryDialog();
                AppLog.i("INV", "dialog shown ok");
            } catch (Throwable t) {
                AppLog.e("INV", "dialog failed", t);
                status.setText("Inv error: " + t.getClass().getSimpleName());
            }
        });
        btnWear.setOnClickListener(v -> {
            try {
                // The flag is flipped before the engine call, so the button label still matches
                // the flag when the engine is missing.
                wearMode = !wearMode;
                if (surface != null && surface.getEngine() != null)
                    surface.getEngine().setWearMode(wearMode);
                btnWear.setText(wearMode ? "Mode: Wear" : "Mode: Use");
                AppLog.i("INV", "wearMode=" + wearMode);
            } catch (Throwable t) {
                AppLog.e("INV", "wear toggle failed", t);
            }
        });
        btnBank.setOnClickListener(v -> {
            try {
                AppLog.i("Bank", "Deposit Inv pressed");
                if (connection != null) connection.openBank();
            } catch (Throwable t) {
                AppLog.e("Bank", "openBank failed", t);
            }
        });
        // finish leads to onDestroy, which sees isFinishing and calls shutdown again; on that
        // second pass networkThread is already null.
        logout.setOnClickListener(v -> {
            AppLog.i("Game", "User pressed Logout");
            userLogout = true;
            shutdown();
            finish();
        });
        // The runnable re-posts itself on the surface's queue every 400 ms. The postDelayed sits
        // after the catch, so a failed tick still schedules the next one. It stops only once the
        // activity is finishing.
        surface.post(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) return;
                try {
                    int invN = countInv(world.getInventory());
                    String map = RegionStore.get().getHudStatus();
                    status.setText(username + " · HP " + world.getHp() + "/" + world.getHpMax()
                        + " · N" + world.getNpcs().size() + " · inv " + invN + " · " + map + " · MESH");
                    hint.setText(world.getStatus());
                    // Math.max(1, ...) keeps the bar's maximum positive while hpMax is still 0,
                    // and a negative HP is shown as 0.
                    hpBar.setMax(Math.max(1, world.getHpMax()));
                    hpBar.setProgress(Math.max(0, world.getHp()));
                } catch (Throwable t) {
                    AppLog.e("Game", "hud tick failed", t);
                }
                surface.postDelayed(this, 400);
            }
        });
    }

    /**
     * Builds the dialog from the world state at the moment it opens; the contents are not
     * refreshed while it is showing.
     */
    private void showInventoryDialog() {
        if (invDialog != null && invDialog.isShowing()) invDialog.dismiss();
        // Dip values are converted with the display density; at density 2.0 the cell becomes 88 px
        // and the gap 8 px.
        int cell = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 44,
            getResources().getDisplayMetrics());
        int gap = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4,
            getResources().getDisplayMetrics());
        ScrollView scroll = new ScrollView(this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(gap * 3, gap * 2, gap * 3, gap * 2);

        TextView summary = new TextView(this);
        summary.setTextColor(0xFFFFFFFF);
        summary.setText("bank " + world.getBankUsed()
            + " · bag " + (world.getServerInvFilled() == 0 ? "empty" : "has items")
            + " · wear " + (wearMode ? "ON" : "off"));
        root.addView(summary);

        TextView gearTitle = new TextView(this);
        gearTitle.setTextColor(0xFFE0B84A);
        gearTitle.setText("WORN GEAR");
        gearTitle.setPadding(0, gap * 2, 0, gap);
        root.addView(gearTitle);
        LinearLayout gearRow = new LinearLayout(this);
        gearRow.setOrientation(LinearLayout.HORIZONTAL);
        WorldState.InvSlot[] eq = world.getEquipment();
        int eqN = 0;
        // Only equipment slots with a positive id get a cell. The "E" plus index label makes
        // makeItemCell prefix the slot number, and eqN feeds the title.
        for (int i = 0; i < eq.length; i++) {
            if (eq[i] == null || eq[i].id <= 0) continue;
            eqN++;
            gearRow.addView(makeItemCell(eq[i].id, eq[i].amount, "E" + i, cell, gap, false));
        }
        if (eqN == 0) {
            TextView none = new TextView(this);
            none.setTextColor(0xFF888888);
            none.setText("(none)");
            gearRow.addView(none);
        }
        root.addView(gearRow);

        TextView bagTitle = new TextView(this);
        bagTitle.setTextColor(0xFFE0B84A);
        bagTitle.setText("BAG");
        bagTitle.setPadding(0, gap * 2, 0, gap);
        root.addView(bagTitle);
        GridLayout grid = new GridLayout(this);
        grid.setColumnCount(4);
        WorldState.InvSlot[] inv = world.getInventory();
        int filled = 0;
        // Always draws exactly 28 cells, reading inv[0] to inv[27], so the inventory array must
        // hold at least 28 entries. With 4 columns this makes 7 rows, and empty slots appear as
        // dark blank cells.
        for (int i = 0; i < 28; i++) {
            WorldState.InvSlot slot = inv[i];
            int id = slot != null ? slot.id : 0;
            int amt = slot != null ? slot.amount : 0;
            if (id > 0) filled++;
            grid.addView(makeItemCell(id, amt, id > 0 ? String.valueOf(id) : "", cell, gap, true));
        }
        root.addView(grid);
        if (filled == 0) {
            TextView empty = new TextView(this);
            empty.setTextColor(0xFFAAAAAA);
            empty.setText("(bag empty — items are worn/bank)");
            empty.setPadding(0, gap, 0, 0);
            root.addView(empty);
        }
        scroll.addView(root);
        invDialog = new AlertDialog.Builder(this)
            .setTitle("Inventory · gear " + eqN)
            .setView(scroll)
            .setPositiveButton("Close", (d, w) -> AppLog.i("INV", "dialog closed"))
            .setOnDismissListener(d -> AppLog.i("INV", "dialog dismiss"))
            .create();
        invDialog.show();
    }

    /**
     * The grid flag picks layout params that match the parent, GridLayout for the bag and
     * LinearLayout for the gear row. The palette colour is forced opaque by OR-ing in full alpha.
     * When amount is over 1 a second line reads "x" plus the amount and the label is ignored;
     * otherwise a label starting with "E" goes on a line above. For example, a worn single item in
     * slot 3 shows "E3" above its short label, while bag labels are numeric and never prefix.
     */
    private LinearLayout makeItemCell(int itemId, int amount, String label, int cell, int gap, boolean grid) {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        if (grid) {
            GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
            lp.width = cell;
            lp.height = cell;
            lp.setMargins(gap, gap, gap, gap);
            box.setLayoutParams(lp);
        } else {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(cell, cell);
            lp.setMargins(gap, gap, gap, gap);
            box.setLayoutParams(lp);
        }
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(gap);
        bg.setStroke(2, 0xFF5C4A32);
        if (itemId > 0) {
            int color = ItemPalette.colorFor(itemId);
            bg.setColor(0xFF000000 | color);
        } else {
            bg.setColor(0xFF1A1510);
        }
        box.setBackground(bg);
        TextView tv = new TextView(this);
        tv.setGravity(Gravity.CENTER);
        tv.setTextColor(0xFFFFFFFF);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        if (itemId > 0) {
            String text = ItemPalette.shortLabel(itemId);
            if (amount > 1) {
                text += "\nx" + amount;
            } else if (label != null && !label.isEmpty() && label.startsWith("E")) {
                text = label + "\n" + text;
            }
            tv.setText(text);
        }
        box.addView(tv);
        return box;
    }

    /**
     * Counts the slots that are non-null and have a positive id; a null array gives 0.
     */
    private static int countInv(WorldState.InvSlot[] inv) {
        if (inv == null) return 0;
        int n = 0;
        for (WorldState.InvSlot s : inv) if (s != null && s.id > 0) n++;
        return n;
    }

    /**
     * Each step is guarded or null-checked, so a failing dismiss or stop does not block the rest.
     * networkThread is nulled after the interrupt, so a repeated call skips it.
     */
    private void shutdown() {
        AppLog.i("Game", "shutdown userLogout=" + userLogout);
        try {
            if (invDialog != null && invDialog.isShowing()) invDialog.dismiss();
        } catch (Throwable ignore) {
        }
        try {
            if (connection != null) connection.stop();
        } catch (Throwable t) {
            AppLog.e("Game", "connection.stop failed", t);
        }
        if (networkThread != null) {
            networkThread.interrupt();
            networkThread = null;
        }
        GameSession.clear();
    }

    @Override
    protected void onDestroy() {
        AppLog.i("Game", "onDestroy finishing=" + isFinishing() + " userLogout=" + userLogout);
        // Only a real finish tears down the session. A rotation does not recreate this screen (the
        // manifest lists it in configChanges), so its one connection keeps running.
        if (isFinishing()) shutdown();
        super.onDestroy();
    }
}
