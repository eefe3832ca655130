package de.telnono.android.nav;

import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import cz.telsaza.dotwalker.R;

import java.io.File;

public class OptionsListActivity extends AppCompatActivity {
    private Menu menu = null;
    private boolean CurrenMapTileSetting;
    private int Mode = 0;
    private int SettingScope;
    private int StartMode;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if ((Mode==1)||(Mode==2)||(Mode==4)) {
            menu.add(Menu.NONE, 0, Menu.NONE, getString(R.string.openroute_menu_search));
            Settings.PrepareMenu(menu);
        }
        if (Mode==11){
            // one item per setting scope, item id equals the scope index
            menu.add(Menu.NONE, 0, Menu.NONE, GetSettingScopeString(0));
            menu.add(Menu.NONE, 1, Menu.NONE, GetSettingScopeString(1));
            menu.add(Menu.NONE, 2, Menu.NONE, GetSettingScopeString(2));
            menu.add(Menu.NONE, 3, Menu.NONE, GetSettingScopeString(3));
            menu.add(Menu.NONE, 4, Menu.NONE, GetSettingScopeString(4));
            menu.add(Menu.NONE, 5, Menu.NONE, GetSettingScopeString(5));
            menu.add(Menu.NONE, 6, Menu.NONE, GetSettingScopeString(6));

            menu.add(Menu.NONE, 51, Menu.NONE, getString(R.string.setting_data_delete_rt_all));
            menu.add(Menu.NONE, 52, Menu.NONE, getString(R.string.setting_data_delete_rt));
            menu.add(Menu.NONE, 53, Menu.NONE, getString(R.string.setting_data_delete_db_all));
            menu.add(Menu.NONE, 54, Menu.NONE, getString(R.string.setting_data_delete_db));
            menu.add(Menu.NONE, 55, Menu.NONE, getString(R.string.setting_data_delete_tile));
            menu.add(Menu.NONE, 56, Menu.NONE, getString(R.string.setting_data_delete_point));
            Settings.PrepareMenu(menu);
        }
        this.menu = menu;
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        int SelRet;
        Log.e("DW", "SelPtRet.Mode " + Integer.toString(Mode));
        // The menu key is consumed outside settings mode, so the options menu opens only when Mode
        // is 11.
        if ((keyCode == KeyEvent.KEYCODE_MENU) && (Mode!=11)) {
            return true;
        } else
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            Log.e("DW", "bak mode "+Integer.toString(Mode));
            switch (Mode) {
                case 1:
                case 4:
                    Mode = 10; ShowPointOptions(); return true;
                case 2:
                    break;
                // Leaving settings saves the current scope's data set and reports result code 20
                // with Sel 1.
                case 11:SelRet = 1;
                        Settings.SaveDataSet(SettingScope);
                        Intent intent = new Intent();
                        intent.putExtra("Sel", SelRet);
                        setResult(20, intent);
                    break;
                // The route name is cleared only when no recording is running or paused.
                case 15:if ((!RouteRecord.Paused) && (!RouteRecord.Enabled)) {
                    RouteRecord.RouteName="";
                }
                         ShowRouteOptions(); Mode=9; return true;
                // Result 28 is set only if the map tile setting changed while here: Sel 100 when
                // tiles are now on, 101 when off.
                case 16:if (CurrenMapTileSetting!=Settings.MapTiles) {
                             SelRet = 100; Intent intent_b=new Intent(); if (!Settings.MapTiles) {SelRet = 101;};
                             intent_b.putExtra("Sel", SelRet); setResult(28, intent_b);
                        }
                        break;
                case 19: Settings.SaveAppMapClass(); break;
                case 21:
                case 24:
                case 22001:Mode = 22; ShowShareOptions(""); return true;
                case 26:ShowRouteRecordOptions(); Mode=15; return true;
                case 27: SelRet = -1; Intent intent_s=new Intent(); intent_s.putExtra("Sel", SelRet); setResult(1027, intent_s); break;
                case 30:
                case 39:
                case 123:
                case 127:
                case 129: ShowMainSetting(); return true;

                case 35: Mode=12; ShowRouteModeOptions(); return true;

                case 37:
                case 111:
                case 117:
                case 118:
                case 119:Mode = 30; ShowAnnounceList(); return true;
                case 40:
                case 41:
                case 42:ShowVoiceList(); return true;
                case 122:Mode = 121; ShowGesturesList(); return true;
                case 124:ShowMediaList(); Mode = 123; return true;
                case 126:ShowKeyboardList(); Mode = 125; return true;
                case 131:Mode=130;ShowVoiceCommands(); return true;

                case 132: break;
                case 227:Mode = 127; ShowSoundList(); return true;

                // Any other mode above 100 returns to the main settings. Modes up to 100 without a
                // case fall through to the default handling.
                default: if (Mode>100) {ShowMainSetting(); return true;}

            }

        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if ((Mode==1)||(Mode==2)||(Mode==4)) {;
            switch (item.getItemId()) {
                case 0: ShowPointSearchDialog(); break;

                default:
            }
        }
        // This check runs after the one above, not instead of it. Id 0 means search in modes 1, 2
        // and 4 but scope 0 here.
        if (StartMode==11) {
            switch (item.getItemId()) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:{
                    // The old scope's data set is saved before the new one is loaded, so edits
                    // made under it are kept. Choosing the scope already selected does nothing.
                    if (SettingScope!=item.getItemId()) {
                        Settings.SaveDataSet(SettingScope);
                        SettingScope = item.getItemId();
                        Settings.LoadDataSet(SettingScope);
                        ShowMainSetting();
                    }
                } break;

                case 51: DeleteDataSettings(51); break;
                case 52: DeleteDataSettings(52); break;
                case 53: DeleteDataSettings(53); break;
                case 54: DeleteDataSettings(54); break;
                case 55: DeleteDataSettings(55); break;
                case 56: DeleteDataSettings(56); break;
            }

        }
        // Returning false leaves the item to the framework's normal handling.
        return false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (StartMode==11) {
            for (int i = 0; i < 7; i++) {
                boolean Val=true;
                // Scopes 2 and 4 show only with map tiles off and a non-empty data file. Scope 2
                // then needs a non-database file and scope 4 a database, so at most one of the two
                // is shown.
                if ((i==2) || (i==4)) {
                    Val = !Settings.MapTiles;
                    if (XmlPullParsing.DataFile.length() == 0) Val = false;
                }

                if ((Val) && (i==2)) if (XmlPullParsing.IsDatabase) Val = false;
                if ((Val) && (i==4)) if (!XmlPullParsing.IsDatabase) Val = false;

                // The ids looked up here exist only if Mode was 11 when the menu was created.
                MenuItem MenuItem = menu.findItem(i);
                if (Val) {
                    MenuItem.setVisible(true);
                    MenuItem.setCheckable(true);
                    MenuItem.setChecked(SettingScope==i);
                } else {
                    MenuItem.setVisible(false);
                };
            }

            MenuItem MenuItem_Del_All_Route;
            MenuItem MenuItem_Del_Route;
            MenuItem MenuItem_Del_All_Db;
            MenuItem MenuItem_Del_Db;
            MenuItem MenuItem_Del_Tile;
            MenuItem MenuItem_Del_Point;

            MenuItem_Del_All_Route=menu.findItem(51);
            MenuItem_Del_Route=menu.findItem(52);
            MenuItem_Del_All_Db=menu.findItem(53);
            MenuItem_Del_Db=menu.findItem(54);
            MenuItem_Del_Tile=menu.findItem(55);
            MenuItem_Del_Point=menu.findItem(56);

            MenuItem_Del_All_Route.setVisible(false);
            MenuItem_Del_Route.setVisible(false);
            MenuItem_Del_All_Db.setVisible(false);
            MenuItem_Del_Db.setVisible(false);
            MenuItem_Del_Tile.setVisible(false);
            MenuItem_Del_Point.setVisible(false);

            // The delete entries are hidden first so that at most one shows: the one matching the
            // current scope (scope 1 gives id 51, up to scope 6 giving id 56). Scope 0 never
            // offers a delete entry.
            File DataNameFile = new File(Settings.DataNameFromScope(SettingScope));

            // only offer deleting the data of the current scope when its file exists
            switch (SettingScope) {
                case 1 : if (DataNameFile.exists()) MenuItem_Del_All_Route.setVisible(true); break;
                case 2 : if (DataNameFile.exists()) MenuItem_Del_Route.setVisible(true); break;
                case 3 : if (DataNameFile.exists()) MenuItem_Del_All_Db.setVisible(true); break;
                case 4 : if (DataNameFile.exists()) MenuItem_Del_Db.setVisible(true); break;
                case 5 : if (DataNameFile.exists()) MenuItem_Del_Tile.setVisible(true); break;
                case 6 : if (DataNameFile.exists()) MenuItem_Del_Point.setVisible(true); break;
            }

        }
        return true;
    }
}
