/*
 * Vertical view that shows a plant's article data as a scrollable table: a bold header row of ten
 * columns, a divider row, then one row per Key of a PlantProfileGeneral. It starts out showing
 * only the loading indicator. setProfileGeneral either shows a no-information text for null, or
 * rebuilds the data rows and reveals the table. Each CustomField is placed in a column chosen by
 * its key, and the three price columns are formatted as currency.
 */
package de.brilaro.plantiety.ui.states.plant;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import de.fenlerel.webservice.model.CustomField;
import de.fenlerel.webservice.model.Key;
import de.fenlerel.webservice.model.PlantProfileGeneral;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.plantiety.R;
import de.brilaro.plantiety.ui.UIController;
import de.brilaro.plantiety.ui.views.VerticalHorizontalScrollView;
import de.brilaro.plantiety.ui.views.ViewLoading;

import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class ViewPlantArticle extends LinearLayout {

	/**
	 * Vertical spacing above and below every table row, header and data alike.
	 */
	private static final int ROW_MARGIN = UIProperties.GetMargin();
	/**
	 * Horizontal gap before every column except the first.
	 */
	private static final int COLUMN_LEFT_MARGIN = UIProperties.dipToPix(10);
	private TableLayout mTable;
	private UIController mController;
	private ViewLoading mViewLoading;
	private TextView mTxtNoInformations;
	private long mIdPlant;

	public ViewPlantArticle(UIController controller, long idPlant) {
		super(controller.getContext());
		mController = controller;
		mIdPlant = idPlant;
		initUI();
	}

	private void initUI() {
		setOrientation(VERTICAL);

		Context context = getContext();

		mViewLoading = new ViewLoading(context);
		addView(mViewLoading);

		mTxtNoInformations = new TextView(context);
		mTxtNoInformations.setText(R.string.no_information);
		mTxtNoInformations.setVisibility(GONE);
		addView(mTxtNoInformations);

		VerticalHorizontalScrollView scrollTable = new VerticalHorizontalScrollView(context);

		mTable = new TableLayout(context);
		mTable.setVisibility(View.GONE);

		// The order of these calls fixes the column indices 0 to 9 that getColumn returns.
		TableRow columns = new TableRow(context);

		addColumn(columns, R.string.plant_article_column_form, false);
		addColumn(columns, R.string.plant_article_column_growth, true);
		addColumn(columns, R.string.plant_article_column_root_package, true);
		addColumn(columns, R.string.plant_article_column_size_specification_1, true);
		addColumn(columns, R.string.plant_article_column_size_1, true);
		addColumn(columns, R.string.plant_article_column_size_specification_2, true);
		addColumn(columns, R.string.plant_article_column_size_2, true);
		addColumn(columns, R.string.plant_article_column_price_1, true);
		addColumn(columns, R.string.plant_article_column_price_10, true);
		addColumn(columns, R.string.plant_article_column_price_50, true);

		TableLayout.LayoutParams params = new TableLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.bottomMargin = ROW_MARGIN;
		params.topMargin = ROW_MARGIN;
		mTable.addView(columns, params);

		// Called after the header is filled so the divider spans all ten header columns; it must
		// stay the second table child, which createTableView relies on.
		addDivisor(columns.getChildCount());

		scrollTable.addView(mTable);

		addView(scrollTable, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	private void addColumn(TableRow row, int txtRes, boolean leftMargin) {
		TextView txtColumn = new TextView(getContext());
		txtColumn.setText(txtRes);
		txtColumn.setTypeface(Typeface.DEFAULT_BOLD);
		TableRow.LayoutParams params = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		if (leftMargin) {
			params.leftMargin = COLUMN_LEFT_MARGIN;
		}
		row.addView(txtColumn, params);
	}

	private void addDivisor(int numColumns) {
		TableRow tableRow = new TableRow(getContext());
		View divisor = new View(getContext());
		divisor.setBackgroundColor(0xff333333);
		// Height converted from 5 dip so the divider scales with screen density.
		TableRow.LayoutParams params = new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, UIProperties.dipToPix(5));
		params.span = numColumns;
		tableRow.addView(divisor, params);

		mTable.addView(tableRow);
	}

	private void createTableView(PlantProfileGeneral profileGeneral) {
		// Keep the header row and the divider, and drop article rows from an earlier profile.
		mTable.removeViews(2, mTable.getChildCount() - 2);
		// One table row per Key. Fields are collected into a TreeMap by column, so cells are added
		// in ascending column order, and a later field with the same column overwrites an earlier
		// one.
		for (Key key : profileGeneral.getKeys()) {
			TableRow row = new TableRow(getContext());
			Map<Integer, String> infoColumns = new TreeMap<Integer, String>();
			for (CustomField customField : key.getCustomFields()) {

				int column = getColumn(customField.getKey());
				// Unknown keys get -1 and are skipped.
				if (column != -1) {
					String textRow = getStrRow(column, customField);
					infoColumns.put(column, textRow);
				}
			}
			for (Map.Entry<Integer, String> infoC : infoColumns.entrySet()) {
				fillRow(row, infoC.getValue(), infoC.getKey());
			}

			TableLayout.LayoutParams params = new TableLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.bottomMargin = ROW_MARGIN;
			params.topMargin = ROW_MARGIN;
			mTable.addView(row, params);
		}

		mViewLoading.setVisibility(View.GONE);
		mTable.setVisibility(View.VISIBLE);
	}

	private void fillRow(TableRow tableRow, String textRow, int column) {
		TextView txtRow = new TextView(getContext());
		txtRow.setText(textRow);
		TableRow.LayoutParams params = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Setting column places the cell under its header even when earlier columns are missing:
		// fields for columns 0 and 4 fill those two cells and leave 1 to 3 empty.
		params.column = column;
		if (column > 0) {
			params.leftMargin = COLUMN_LEFT_MARGIN;
		}
		tableRow.addView(txtRow, params);

	}

	private String getStrRow(int column, CustomField customField) {
		String stringValue;
		// Columns 7, 8 and 9 are the price columns. Their float value is formatted with the
		// default locale's currency format but the currency of Locale.GERMANY, while other columns
		// use the raw string value.
		if (column == 7 || column == 8 || column == 9) {
			NumberFormat currencyFormatter = NumberFormat.getCurrencyInstance();
			currencyFormatter.setCurrency(Currency.getInstance(Locale.GERMANY));
			stringValue = currencyFormatter.format(customField.getFloatValue());
		} else {
			stringValue = customField.getStringValue();
		}
		return stringValue;
	}

	/**
	 * Maps a field key to its header column, from 0 for FORM through 9 for PREIS_50_STUECK in
	 * header order, or -1 for any other key; key must not be null.
	 */
	private int getColumn(String key) {
		return key.equals("FORM") ? 0 : key.equals("WUCHS") ? 1 : key.equals("WURZELVERPACKUNG") ? 2 : key.equals("GROESSE1ZUSATZ") ? 3 : key
				.equals("GROESSE1") ? 4 : key.equals("GROESSE2ZUSATZ") ? 5 : key.equals("GROESSE2") ? 6 : key.equals("PREIS_1_STUECK") ? 7 : key
				.equals("PREIS_10_STUECK") ? 8 : key.equals("PREIS_50_STUECK") ? 9 : -1;
	}

	void setProfileGeneral(PlantProfileGeneral profileGeneral) {
		if (profileGeneral == null) {
			// The table's visibility is left unchanged here.
			mViewLoading.setVisibility(View.GONE);
			mTxtNoInformations.setVisibility(View.VISIBLE);
		} else {
			mTxtNoInformations.setVisibility(View.GONE);
			createTableView(profileGeneral);
		}
	}
}
