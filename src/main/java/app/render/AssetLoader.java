/*
 * Loads and caches game assets by numeric id: figures, action tables, textures, images and sound
 * phrases. Each getter looks the id up in its own id table to get a position, and uses that
 * position both to pick a resource path from a table of the same order and to index a static
 * cache. A load that throws is caught, so the getter returns null and the slot stays empty, and
 * the next call for that id tries again. getData follows the same id-to-path scheme but keeps no
 * cache and reads a fixed byte count per entry.
 */
package app.render;

import com.j_phone.amuse.Phrase;
import com.jblend.graphics.j3d.ActionTable;
import com.jblend.graphics.j3d.Figure;
import com.jblend.graphics.j3d.Texture;

import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Image;

public final class AssetLoader {
  /**
   * All caches are static, so every AssetLoader instance shares them. Slot i belongs to position i
   * in the id and path tables of the matching getter. A slot is filled on the first successful
   * load and reused after that.
   */
  static Figure[] figures = new Figure[73];
  static ActionTable[] actionTables = new ActionTable[9];
  static Texture[] textures = new Texture[25];
  static Image[] images = new Image[12];
  static SoundSlot[] sounds = new SoundSlot[30];

  /**
   * Linear search over the id table gives the id's position, or -1 if it is absent; for example
   * figureIndex(3101) is 3 because 3101 is the fourth entry.
   */
  private static int figureIndex(int id) {
    int[] ids = {
        3001, 3002, 3003, 3101, 3102, 3103, 3201, 3202, 3211, 3212, 3221, 3222,
        3301, 3302, 3303, 3304, 3305, 3401, 3402, 3403, 3404, 3405, 3501, 3502,
        3503, 3601, 3611, 3621, 3622, 3623, 3631, 3632, 3633, 3641, 3642, 3643,
        4101, 4102, 4103, 4104, 4105, 4106, 4107, 4108, 4109, 4110, 4111, 4201,
        4203, 4204, 4205, 4208, 4210, 4213, 4216, 4220, 4221, 4223, 4301, 4302,
        4303
    };
    for(int i = 0; i < ids.length; i++)
      if(id == ids[i]) return i;
    return -1;
  }
  private static Figure cachedFigure(int idx) {
    return figures[idx];
  }
  /**
   * An unknown id returns null before any array is touched. A known id returns the cached Figure,
   * or builds one from the path at the same position and stores it.
   */
  public final Figure getFigure(int id) {
    int idx = 0;
    Figure res = null;
    if((idx = figureIndex(id)) < 0) return null;
    // Checking the slot before the try means a loaded Figure is built only once and every later
    // caller gets the same object.
    if((res = cachedFigure(idx)) != null) return figures[idx];
    try {
      // Entry i pairs with entry i of the id table, so id 4101 at position 36 loads
      // "enemy/e001.mbac".
      String[] mbacs = {
          "ac/head/hd0100.mbac", "ac/head/hd0900.mbac", "ac/head/hd1300.mbac",
          "ac/core/ch0400.mbac", "ac/core/cl0400.mbac", "ac/core/cm0600.mbac",
          "ac/arm/anm0100_l.mbac", "ac/arm/anm0100_r.mbac", "ac/arm/anl0700_l.mbac",
          "ac/arm/anl0700_r.mbac", "ac/arm/anh0200_l.mbac", "ac/arm/anh0200_r.mbac",
          "ac/leg/l2m0100.mbac", "ac/leg/l2l0800.mbac", "ac/leg/lrl0400.mbac",
          "ac/leg/l40100.mbac", "ac/leg/l40500.mbac", "ac/r_wep/wrrf0100.mbac",
          "ac/r_wep/wrbz0200.mbac", "ac/r_wep/wrmg0600.mbac", "ac/r_wep/wrls0900.mbac",
          "ac/r_wep/wrls3000.mbac", "ac/l_wep/wlbl0100.mbac", "ac/l_wep/wlbl0700.mbac",
          "ac/l_wep/wlb0500.mbac", "ac/b_wep/wdms0101l.mbac", "ac/b_wep/wbms0100_l.mbac",
          "ac/b_wep/wbca0100l_001.mbac", "ac/b_wep/wbca0100l_002.mbac", "ac/b_wep/wbca0100l_003.mbac",
          "ac/b_wep/wbca0300l_001.mbac", "ac/b_wep/wbca0300l_002.mbac", "ac/b_wep/wbca0300l_003.mbac",
          "ac/b_wep/wdca0100l_001.mbac", "ac/b_wep/wdca0100l_002.mbac", "ac/b_wep/wdca0100l_003.mbac",
          "enemy/e001.mbac", "enemy/e002.mbac", "enemy/e003.mbac",
          "enemy/e004.mbac", "enemy/e005.mbac", "enemy/e006.mbac",
          "enemy/e007.mbac", "enemy/e008.mbac", "enemy/e009.mbac",
          "enemy/e090.mbac", "enemy/e100.mbac", "obj/o001.mbac",
          "obj/o003.mbac", "obj/o004.mbac", "obj/o005.mbac",
          "obj/o008.mbac", "obj/o010.mbac", "obj/o013.mbac",
          "obj/o016.mbac", "obj/o020.mbac", "obj/o021.mbac",
          "obj/o023.mbac", "sfx/laser2.mbac", "sfx/laser3.mbac",
          "sfx/krsw.mbac"
      };
      // If the constructor throws, nothing is stored, so the slot stays null and the return below
      // gives null.
      figures[idx] = new Figure(mbacs[idx]);
    } catch(Exception e) {}
    return figures[idx];
  }

  /**
   * Same linear search; for example 7005 is at position 5.
   */
  private static int actionTableIndex(int id) {
    int[] ids = {
        6001, 6101, 6201,
        7002, 7003, 7005,
        7006, 7010, 7011
    };
    for(int i = 0; i < ids.length; i++)
      if(id == ids[i]) return i;
    return -1;
  }
  private static ActionTable cachedActionTable(int idx) {
    return actionTables[idx];
  }
  /**
   * Follows the same cache-then-load steps as getFigure. The position is computed inside the
   * condition and then reused for the path lookup and the store.
   */
  public final ActionTable getActionTable(int id) {
    int idx = 0;
    ActionTable res = null;
    if((res = cachedActionTable(idx = actionTableIndex(id))) != null) return res;
    try {
      // With the id table's order, 7010 maps to position 7 and loads "enemy/e090_anm.mtra".
      String[] mtras = {
          "ac/motion/l2_anm_rw.mtra", "ac/motion/lrj_anm_rw.mtra", "ac/motion/l4_anm_rw.mtra",
          "enemy/e002_a01.mtra", "enemy/e003_a01.mtra", "enemy/e005_a01.mtra",
          "enemy/e006_a01.mtra", "enemy/e090_anm.mtra", "enemy/e100_anm.mtra"
      };
      actionTables[idx] = new ActionTable(mtras[idx]);
    } catch(Exception e) {}
    return actionTables[idx];
  }

  private static int textureIndex(int id) {
    int[] ids = {
        2001, 2002, 2003,
            2006, 2007, 2008,
            2009, 2101, 2102,
            2103, 2104, 2105,
            2106, 2107, 2108,
            2109, 2110, 2111,
            2112, 2113, 2114,
            2115, 2116, 2117,
            2118
    };
    for(int i = 0; i < ids.length; i++)
      if(id == ids[i]) return i;
    return -1;
  }
  /**
   * The path table is rebuilt on each call, before the cache is checked. For example, 2101 is at
   * position 7 and loads "obj/obj_tex001.bmp".
   */
  public final Texture getTexture(int id) {
    String[] bmps = {
        "map/map_tex001.bmp", "map/map_tex002.bmp", "fe/ACM3_FEB_0.bmp",
            "ac/tex/parts_tex_test001.bmp", "ac/tex/parts_tex_test002.bmp", "sfx/sfx001.bmp",
            "enemy/ene_tex.bmp", "obj/obj_tex001.bmp", "obj/obj_tex002.bmp",
            "obj/obj_tex003.bmp", "obj/obj_tex004.bmp", "obj/obj_tex005.bmp",
            "obj/obj_tex006.bmp", "obj/obj_tex007.bmp", "obj/obj_tex008.bmp",
            "obj/obj_tex009.bmp", "obj/obj_tex010.bmp", "obj/obj_tex011.bmp",
            "obj/obj_tex012.bmp", "obj/obj_tex013.bmp", "obj/obj_tex014.bmp",
            "obj/obj_tex015.bmp", "obj/obj_tex016.bmp", "obj/obj_tex017.bmp",
            "obj/obj_tex018.bmp"
    };
    int idx = textureIndex(id);
    if (textures[idx] != null) {
      return textures[idx];
    }
    try {
      // A throwing constructor leaves the slot null, so the method returns null and a later call
      // retries.
      textures[idx] = new Texture(bmps[idx], true);
    } catch (Exception e) {
    }
    return textures[idx];
  }
  private static int imageIndex(int id) {
    int[] ids = {
        10001, 11000, 11001,
            12100, 12101, 12102,
            12200, 12201, 12301,
            12401, 12402, 12403
    };
    for(int i = 0; i < ids.length; i++)
      if(id == ids[i]) return i;
    return -1;
  }
  private static Image cachedImage(int idx) {
    return images[idx];
  }

  /**
   * Image.createImage(String) reads the named image from the application's resources. For example,
   * 12200 maps to position 6, which is "menu/ACM3_MEP_2.png".
   */
  public final Image getImage(int id) {
    int idx = imageIndex(id);
    String[] pngs = {
        "fe/ACM3_FEP_0.png", "menu/5010_FROMLOGO.png", "menu/5019_COPYRIGHT.png",
            "menu/ACM3_MEP_0.png", "menu/ACM3_MEP_1.png", "menu/ACM3_TITLEBG.png",
            "menu/ACM3_MEP_2.png", "menu/ACM3_MEP_3.png", "menu/fe_b01.png",
            "menu/fe_end01.png", "menu/fe_end02.png", "menu/fe_end03.png"
    };
    Image ret = cachedImage(idx);
    if(ret != null) return ret;
    try {
      // Only a successful create fills the slot; a caught failure leaves it null for a retry.
      images[idx] = Image.createImage(pngs[idx]);
    } catch (Exception e) {
    }
    return images[idx];
  }

  private static int dataIndex(int id) {
    int[] ids = {
        20001, 20002, 20003, 20004,
        20005, 20006, 20008, 20009,
        20010, 20101, 20102, 20103,
        20104, 20105, 20106, 20107,
        20109, 20110, 20201, 20202,
        20203, 20204, 20205, 20206,
        20207, 20208, 20209, 20210,
        20211, 20212, 20213, 20214,
        20215, 20216, 20251, 20252,
        20253, 20299, 20301, 20401,
        20501, 20502
    };
    for(int i = 0; i < ids.length; i++)
      if(id == ids[i]) return i;
    return -1;
  }

  /**
   * Nothing is cached here, so each call opens the resource again and returns a new array. For
   * example, 20101 maps to position 9, which is "data/acm3_map001.dat", read as 5772 bytes.
   */
  public final byte[] getData(int id) {
    int idx = dataIndex(id);
    String[] dats = {
        "data/parts_head.dat", "data/parts_core.dat", "data/parts_arm.dat", "data/parts_leg.dat",
            "data/parts_armwr.dat", "data/parts_armwl.dat", "data/parts_backw.dat", "data/parts_generator.dat",
            "data/parts_booster.dat", "data/acm3_map001.dat", "data/acm3_map002.dat", "data/acm3_map003.dat",
            "data/acm3_map004.dat", "data/acm3_map005.dat", "data/acm3_map006.dat", "data/acm3_map007.dat",
            "data/acm3_map009.dat", "data/acm3_map010.dat", "data/acm3_mission001.dat", "data/acm3_mission002.dat",
            "data/acm3_mission003.dat", "data/acm3_mission004.dat", "data/acm3_mission005.dat", "data/acm3_mission006.dat",
            "data/acm3_mission007.dat", "data/acm3_mission008.dat", "data/acm3_mission009.dat", "data/acm3_mission010.dat",
            "data/acm3_mission011.dat", "data/acm3_mission012.dat", "data/acm3_mission013.dat", "data/acm3_mission014.dat",
            "data/acm3_mission015.dat", "data/acm3_mission016.dat", "data/acm3_actest001.dat", "data/acm3_actest002.dat",
            "data/acm3_actest003.dat", "data/missioninfo.dat", "data/acm3_enemy.dat", "data/Ending.dat",
            "ac/tex/parts_tex_test001.bmp", "ac/tex/parts_tex_test002.bmp"
    };
    // Byte length to read for each resource
    int[] sizes = {
        346, 294, 314, 554, 648, 384, 672, 340, 340,
            5772, 5772, 5820, 2148, 0, 0, 0, 0, 0,
            1488, 2496, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 2064, 1672, 0, 66614, 66614
    };
    byte[] ret = null;
    try {
      InputStream in = Connector.openInputStream("resource:///" + dats[idx]);
      // A resource shorter than its size leaves the rest zero; a failed read or close gives null.
      ret = new byte[sizes[idx]];
      // Each read asks only for the bytes still missing, so the array is never overrun. The loop
      // ends when the count is reached or when read returns 0 or -1 at end of stream; for example,
      // 5772 bytes might arrive as 4096 and then 1676.
      for (int n = 0, r; n < sizes[idx] && (r = in.read(ret, n, sizes[idx] - n)) > 0; n += r);
      in.close();
    } catch(Exception e) { ret = null; }
    return ret;
  }
  /**
   * Linear search over the sound ids; 21101 is at position 16.
   */
  private static int soundIndex(int id) {
    int[] ids = {
        21001, 21002, 21003,
            21004, 21005, 21006,
            21007, 21008, 21009,
            21010, 21011, 21012,
            21013, 21014, 21015,
            21016, 21101, 21102,
            21103, 21104, 21105,
            21106, 21107, 21108,
            21109, 21110, 21111,
            21112, 21113, 21114
    };
    for(int i = 0; i < ids.length; i++)
      if(id == ids[i]) return i;
    return -1;
  }
  private static SoundSlot cachedSound(int idx) {
    return sounds[idx];
  }

  /**
   * Reads the file under "sound/" in the resource root with the same bounded loop, then wraps it
   * in a Phrase inside a new slot. For example, 21101 maps to position 16, which loads
   * "SE/enter.spf" as 1476 bytes.
   */
  public final SoundSlot getSound(int id) {
    int idx = soundIndex(id);
    String[] sps = {
        "BGM/title/title12.spf", "BGM/title/title12_2.spf", "BGM/title/title12_3.spf",
            "BGM/menu/menu12voice.spf", "BGM/menu/menu12voice_2.spf", "BGM/menu/menu12voice_3.spf",
            "BGM/senseki/senseki.spf", "BGM/senseki/senseki_2.spf", "BGM/senseki/senseki_3.spf",
            "BGM/mission/track_a_4voice5.spf", "BGM/mission/track_b_4voice.spf", "BGM/mission/track_c_acm1.spf",
            "BGM/Ending/sl.spf", "BGM/Ending/sl_2.spf", "BGM/Ending/sl_3.spf",
            "BGM/Ending/sl_4.spf", "SE/enter.spf", "SE/cansel.spf",
            "SE/cursol.spf", "SE/blade.spf", "SE/boost.spf",
            "SE/danger.spf", "SE/explosion.spf", "SE/gun.spf",
            "SE/hit.spf", "SE/missile.spf", "SE/razer.spf",
            "SE/shot_warning.spf", "SE/start.spf", "SE/walk_midi.spf"
    };
    // Byte length to read for each sound file
    int[] sizes = {
        2456, 2876, 1943, 1824, 3368, 943,
        2379, 862, 2327, 7313, 5552, 7900,
        4092, 2795, 2453, 5372, 1476, 1148,
        344, 1484, 1584, 1770, 1782, 1664,
        1714, 1769, 1735, 247, 1860, 1064
    };
    SoundSlot ret = cachedSound(idx);
    if(ret != null) return ret;
    try {
        InputStream in = Connector.openInputStream("resource:///sound/" + sps[idx]);
        byte[] data = new byte[sizes[idx]];
        // A file shorter than its listed size leaves trailing zeros in the buffer that is handed
        // to Phrase.
        for (int n = 0, r; n < sizes[idx] && (r = in.read(data, n, sizes[idx] - n)) > 0; n += r);
        in.close();
        // The slot is stored before the Phrase is built. If that constructor throws, the slot is
        // dropped again, so a later call retries.
        sounds[idx] = new SoundSlot();
        // phraseId holds the table position, not the external id, so id 21101 stores 16.
        sounds[idx].phraseId = idx;
        sounds[idx].phrase = new Phrase(data);
    } catch (Exception e) { sounds[idx] = null; }
    return sounds[idx];
  }
}
