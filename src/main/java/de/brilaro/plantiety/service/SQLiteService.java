package de.brilaro.plantiety.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import de.fenlerel.webservice.model.ArticleSearchCondidtion;
import de.fenlerel.webservice.model.MainPicture;
import de.fenlerel.webservice.model.PlantSearchItem;
import de.fenlerel.webservice.model.ResultPlant;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Offline search over the plants of the offline package, in the app's SQLite database: one row
 * per plant, locale and group. Searches keep to the app's current locale and give each plant once.
 */
public class SQLiteService extends SQLiteOpenHelper implements IServiceSearch {

	private static final String DB_NAME = "plantiety.db";
	/**
	 * Raising this makes onUpgrade drop both tables, so all imported rows are lost until the next
	 * import.
	 */
	private static final int DB_VERSION = 1;

	private final Context mContext;

	public SQLiteService(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
		mContext = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// plant has no key. A plant in several groups or locales has several rows, which is why
		// the searches collapse rows by id.
		db.execSQL("CREATE TABLE plant (id INTEGER NOT NULL, name_translation TEXT, name_botanic TEXT, locale TEXT NOT NULL, grp TEXT NOT NULL)");
		// The composite key makes each plant-group pair unique; insertPlantGrp relies on it to
		// skip repeats.
		db.execSQL("CREATE TABLE plant_grp (id_plant INTEGER NOT NULL, grp INTEGER NOT NULL, PRIMARY KEY (id_plant, grp))");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Dropping a table also drops its indexes, so recreateSearchIndex has to run again after
		// the next import.
		db.execSQL("DROP TABLE IF EXISTS plant");
		db.execSQL("DROP TABLE IF EXISTS plant_grp");
		onCreate(db);
	}

	public void insertPlant(long id, String nameTranslation, String nameBotanic, String locale, String group) {
		ContentValues values = new ContentValues();
		values.put("id", id);
		values.put("name_translation", nameTranslation);
		values.put("name_botanic", nameBotanic);
		values.put("locale", locale);
		values.put("grp", group);
		// There is no conflict handling here, so inserting the same values twice stores two rows.
		getWritableDatabase().insert("plant", null, values);
	}

	public void insertPlantGrp(long id, Short grp) {
		ContentValues values = new ContentValues();
		values.put("id_plant", id);
		values.put("grp", grp);
		// A repeated pair is skipped instead of failing, so an import may offer the same pair more
		// than once.
		getWritableDatabase().insertWithOnConflict("plant_grp", null, values, SQLiteDatabase.CONFLICT_IGNORE);
	}

	/**
	 * Rebuilds the indexes the searches use, after an import.
	 */
	public void recreateSearchIndex() {
		SQLiteDatabase db = getWritableDatabase();
		// Dropping first lets this run after every import without failing on an index name that
		// already exists.
		db.execSQL("DROP INDEX IF EXISTS plant_search");
		db.execSQL("DROP INDEX IF EXISTS plant_group");
		// Both indexes lead with locale, matching the locale = ? term that every search starts
		// with.
		db.execSQL("CREATE INDEX plant_search ON plant (locale, name_botanic, name_translation)");
		db.execSQL("CREATE INDEX plant_group ON plant (locale, grp)");
	}

	private String getLocale() {
		// Locale.toString gives forms such as "de_DE" or "en", so the locale column must hold
		// values in that same form to match.
		Locale locale = mContext.getResources().getConfiguration().locale;
		return locale.toString();
	}

	@Override
	public ResultPlant getListPlants(short idGroup, int pageSize, int pageIndex) {
		ArticleSearchCondidtion condition = new ArticleSearchCondidtion();
		condition.setPlantGroupType(idGroup);
		return searchPlants(null, pageSize, pageIndex, condition);
	}

	/**
	 * Plants of the current locale whose botanic or translated name contains the text (all when
	 * it is null or blank), in the condition's group if it names one, ordered by botanic name.
	 */
	@Override
	public ResultPlant searchPlants(String text, int pageSize, int pageIndex, ArticleSearchCondidtion condition) {
		StringBuilder where = new StringBuilder("locale = ?");
		List<String> args = new ArrayList<String>();
		args.add(getLocale());
		// A null condition, or one without a group type, means no group filter.
		Short group = condition == null ? null : condition.getPlantGroupType();
		if (group != null) {
			where.append(" AND grp = ?");
			// The group is bound as text, matching the TEXT type of the grp column.
			args.add(String.valueOf(group));
		}
		if (text != null && text.trim().length() > 0) {
			where.append(" AND (name_botanic LIKE ? ESCAPE '\\' OR name_translation LIKE ? ESCAPE '\\')");
			// Backslash is escaped first so the backslashes added for % and _ are not doubled. For
			// example, "10%_a" becomes "%10\%\_a%", where the outer % signs match any surrounding
			// text.
			String like = "%" + text.trim().replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%";
			args.add(like);
			args.add(like);
		}
		SQLiteDatabase db = getReadableDatabase();
		// Taken before the paging arguments are appended, so the count query binds exactly the
		// WHERE placeholders.
		String[] selection = args.toArray(new String[args.size()]);

		int total = 0;
		// COUNT(DISTINCT id) counts plants, not rows, so total equals the number of groups the
		// paged query returns across all pages. With no result row, total stays 0.
		Cursor count = db.rawQuery("SELECT COUNT(DISTINCT id) FROM plant WHERE " + where, selection);
		try {
			if (count.moveToFirst()) total = count.getInt(0);
		} finally {
			count.close();
		}

		List<PlantSearchItem> plants = new ArrayList<PlantSearchItem>();
		args.add(String.valueOf(pageSize));
		// pageIndex starts at 0. The product is taken as long so a large index times the page size
		// cannot overflow int; index 3 with size 20 gives OFFSET 60.
		args.add(String.valueOf((long) pageIndex * pageSize));
		// Grouping by id gives each plant once, and MIN picks one name from its rows. id breaks
		// ties in the order, so pages neither overlap nor skip plants that share a botanic name.
		Cursor c = db.rawQuery("SELECT id, MIN(name_translation), MIN(name_botanic) FROM plant WHERE " + where
				+ " GROUP BY id ORDER BY MIN(name_botanic), id LIMIT ? OFFSET ?", args.toArray(new String[args.size()]));
		try {
			while (c.moveToNext()) {
				// Offline rows carry no picture, so each item gets an empty MainPicture.
				plants.add(new PlantSearchItem(c.getLong(0), c.getString(1), c.getString(2), new MainPicture()));
			}
		} finally {
			c.close();
		}
		return new ResultPlant(group, text, plants, total, pageIndex);
	}
}
