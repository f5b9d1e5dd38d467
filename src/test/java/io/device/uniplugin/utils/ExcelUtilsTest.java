/*
 * Checks ExcelUtils by writing xlsx files into a JUnit temporary folder and reading them back with
 * Apache POI, with the tests run by Robolectric. The rows helper flattens the first sheet into one
 * string per row, cells joined by "|", so each test compares the whole file to one list. The tests
 * cover the instance path, where createExcel writes a header and writeToExcel appends a single row
 * or a list of rows, and the static createXlsx, which writes header and rows in one call.
 */
package io.device.uniplugin.utils;

import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ExcelUtilsTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /** Each row of the file's first sheet, its cells joined with "|". */
    private static List<String> rows(File file) throws Exception {
        List<String> rows = new ArrayList<>();
        try (XSSFWorkbook workbook = new XSSFWorkbook(new FileInputStream(file))) {
            XSSFSheet sheet = workbook.getSheetAt(0);
            // Assumes every row up to getLastRowNum exists; a gap would make getRow return null.
            for (int r = 0; r <= sheet.getLastRowNum(); r++) {
                StringBuilder row = new StringBuilder();
                // getLastCellNum is one past the last cell index, so c covers every cell;
                // getStringCellValue needs each cell to hold text.
                for (int c = 0; c < sheet.getRow(r).getLastCellNum(); c++) {
                    row.append(c == 0 ? "" : "|").append(sheet.getRow(r).getCell(c).getStringCellValue());
                }
                rows.add(row.toString());
            }
        }
        return rows;
    }

    @Test
    public void rowsWrittenOneAtATimeStandUnderTheHeaderInOrder() throws Exception {
        // The file does not exist yet; createExcel receives only the path.
        File file = new File(temp.getRoot(), "tags.xlsx");
        ExcelUtils excel = new ExcelUtils();
        excel.createExcel(file, new String[]{"EPC", "TID"});
        excel.writeToExcel(new String[]{"E1", "T1"});
        excel.writeToExcel(new String[]{"E2", "T2"});
        assertEquals(Arrays.asList("EPC|TID", "E1|T1", "E2|T2"), rows(file));
    }

    @Test
    public void aListOfRowsIsAddedBelowEarlierRows() throws Exception {
        File file = new File(temp.getRoot(), "tags.xlsx");
        ExcelUtils excel = new ExcelUtils();
        excel.createExcel(file, new String[]{"EPC"});
        excel.writeToExcel(new String[]{"old"});
        // The list is appended below the earlier single row, not written over it.
        excel.writeToExcel(Arrays.asList(new String[]{"E1"}, new String[]{"E2"}));
        assertEquals(Arrays.asList("EPC", "old", "E1", "E2"), rows(file));
    }

    @Test
    public void createXlsxWritesHeaderAndRowsInOneCall() throws Exception {
        // newFile creates an empty file first, and createXlsx still fills it and returns true.
        File file = temp.newFile("tags.xlsx");
        assertTrue(ExcelUtils.createXlsx(file, new String[]{"EPC", "TID"},
                Arrays.asList(new String[]{"E1", "T1"}, new String[]{"E2", "T2"})));
        assertEquals(Arrays.asList("EPC|TID", "E1|T1", "E2|T2"), rows(file));
    }
}
