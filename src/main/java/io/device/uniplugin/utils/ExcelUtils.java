/*
 * Builds .xlsx spreadsheets with Apache POI and saves them to a file. An instance keeps one
 * workbook and its target file. createExcel starts them with a centered header row, and each later
 * writeToExcel call appends rows below the current last row, then rewrites the whole workbook to
 * that file. The static createXlsx does not use that state: it builds a header and all data rows
 * in one pass, writes once and closes the workbook. The instance methods print exceptions and
 * carry on, while createXlsx passes I/O errors to the caller.
 */
package io.device.uniplugin.utils;

import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ExcelUtils {

    public static String TAG="ExcelUtils";

    /**
     * 用于创建excel
     */
    private XSSFWorkbook workbook = null;
    /**
     * excel文件
     */
    private File excelFile = null;

    /**
     * 写 excel标题
     *
     * @param titles
     */
    public void createExcel(File file, String[] titles) {
        // Stored so that both writeToExcel overloads rewrite this same file after each append.
        excelFile = file;
        //如果文件存在就先删除
        if (file.exists()) {
            file.delete();
        }

        // Replaces any workbook from an earlier call, so rows added before are not carried into
        // the new file.
        workbook = new XSSFWorkbook();
        XSSFSheet sheet = workbook.createSheet("sheet1");
        //创建标题栏
        XSSFRow row = sheet.createRow(0);
        //设置标题的高度
        row.setHeightInPoints(30);
        // Create a cell style
        CellStyle style = workbook.createCellStyle(); // Create style
        style.setAlignment(CellStyle.ALIGN_CENTER); // Create alignment
        for (int i = 0; i < titles.length; i++) {
            XSSFCell cell = row.createCell(i);
            cell.setCellValue(titles[i]);
            cell.setCellStyle(style);
        }
        // The file is saved at once, so it holds only the header until rows are appended.
        try (OutputStream out = new FileOutputStream(excelFile)) {
            workbook.write(out);
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * 添加单行数据
     *
     * @param content
     */
    public void writeToExcel(String[] content) {
        try {
            int lastRowNum = 0;
            // createExcel must have run first; without a workbook the failure lands in the catch
            // below and nothing is written.
            XSSFSheet sheet = workbook.getSheetAt(0);
            // After createExcel the header is row 0, so this returns 0 and the new row becomes row
            // 1, then row 2 on the next call.
            lastRowNum = sheet.getLastRowNum();
            // Create a row and put some cells in it. Rows are 0 based.
            XSSFRow row = sheet.createRow(lastRowNum + 1);
            // Create a cell and put a value in it.
            for (int i = 0; i < content.length; i++) {
                XSSFCell cell = row.createCell(i);
                cell.setCellValue(content[i]);
            }

            // FileOutputStream truncates the file and the whole workbook is serialized again, so
            // each append costs time in proportion to all rows so far.
            try (OutputStream out = new FileOutputStream(excelFile)) {
                workbook.write(out);
                out.flush();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 添加数据
     *
     * @param dataset
     */
    public void writeToExcel(List<String[]> dataset) {
        // A null or empty list returns before any logging or writing.
        if (dataset == null || dataset.size() == 0)
            return;

        LogUtil.i(TAG,"writeToExcel:"+dataset.size());
        try {
            XSSFCellStyle cellStyle = workbook.createCellStyle();
            cellStyle.setWrapText(true);
            XSSFSheet sheet = workbook.getSheetAt(0);
            // Width is in 1/256 of a character: 40 characters plus 184/256, which is 10424 units.
            sheet.setColumnWidth(0, 256 * 40 + 184);
            // The rows go below the last row that earlier calls added.
            int lastRowNum = sheet.getLastRowNum();
            for (int rowId = 0; rowId < dataset.size(); rowId++) {
                // With only the header, lastRowNum is 0, so a three-entry list fills rows 1, 2 and
                // 3; rows of unequal length simply get different cell counts.
                XSSFRow nextRow = sheet.createRow(lastRowNum + rowId + 1);
                String[] strRow = dataset.get(rowId);
                for (int columnId = 0; columnId < strRow.length; columnId++) {
                    XSSFCell cell = nextRow.createCell(columnId);
                    cell.setCellValue(strRow[columnId]);
                    cell.setCellStyle(cellStyle);
                }
            }

            try (OutputStream out = new FileOutputStream(excelFile)) {
                workbook.write(out);
                out.flush();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * 创建 xlsx 并存储
     *
     * @param file
     * @param colList
     * @param sheetData
     * @return
     * @throws IOException
     */
    public static boolean createXlsx(File file, String[] colList, List<String[]> sheetData) throws IOException {
        if (file.exists()) {
            file.delete();
        }
        OutputStream out = null;
        XSSFWorkbook workbook = new XSSFWorkbook();
        XSSFSheet sheet = workbook.createSheet("sheet1");
        sheet.setColumnWidth(0, 256 * 40 + 184);
        XSSFRow row = sheet.createRow(0);
        row.setHeightInPoints(30);
        CellStyle style = workbook.createCellStyle();
        style.setAlignment(CellStyle.ALIGN_CENTER);
        style.setVerticalAlignment(CellStyle.VERTICAL_CENTER);
        for (int i = 0; i < colList.length; i++) {
            XSSFCell cell = row.createCell(i);
            cell.setCellValue(colList[i]);
            cell.setCellStyle(style);
        }

        CellStyle firstColumnStyle = workbook.createCellStyle();
        firstColumnStyle.setAlignment(CellStyle.ALIGN_LEFT);
        firstColumnStyle.setVerticalAlignment(CellStyle.VERTICAL_CENTER);
        firstColumnStyle.setWrapText(true);

        CellStyle otherColumnStyle = workbook.createCellStyle();
        otherColumnStyle.setAlignment(CellStyle.ALIGN_CENTER);
        otherColumnStyle.setVerticalAlignment(CellStyle.VERTICAL_CENTER);
        otherColumnStyle.setWrapText(true);

        // Data entry n goes to sheet row n+1 because row 0 holds the header; column 0 is left
        // aligned and the others are centered, all with wrapped text.
        for (int rowId = 0; rowId < sheetData.size(); rowId++) {
            row = sheet.createRow(rowId + 1);
            String[] strRow = sheetData.get(rowId);
            for (int columnId = 0; columnId < strRow.length; columnId++) {
                XSSFCell cell = row.createCell(columnId);
                cell.setCellValue(strRow[columnId]);
                if (columnId == 0)
                    cell.setCellStyle(firstColumnStyle);
                else
                    cell.setCellStyle(otherColumnStyle);
            }
        }
        LogUtil.v(TAG, "createXlsx file:" + file.getAbsolutePath());
        // Files.newOutputStream exists only from API 26 (Android O); older devices use
        // FileOutputStream, and both create or truncate the file.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            LogUtil.i(TAG,"file.toPath:"+file.toPath());
            out = Files.newOutputStream(file.toPath());
        } else {
            out = new FileOutputStream(file);
        }
        try {
            workbook.write(out);
            out.flush();
        } finally {
            out.close();
            workbook.close();
        }
        return true;
    }
}
