package kd.hrmp.hies.entry;

import java.io.InputStream;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.cache.CacheFactory;
import kd.bos.data.DataStore;

/** The demo data of the entry template and export jobs, and the written files read back. */
public final class XlsxFiles {

    private XlsxFiles() {
    }

    public static void loadDemo() {
        DataStore.loadFile("../examples/data/entry-tpl-demo.json");
    }

    /** The demo's system parameter record is dropped again, so other tests run without it. */
    public static void dropSysparam() {
        DataStore.delete("hies_diaesysparam", 1L);
    }

    public static XSSFWorkbook open(String url) throws Exception {
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url)) {
            return new XSSFWorkbook(in);
        }
    }

    /** The cell text, "" for a missing row or cell. */
    public static String text(Sheet sheet, int row, int col) {
        Row r = sheet.getRow(row);
        return r == null || r.getCell(col) == null ? "" : new DataFormatter().formatCellValue(r.getCell(col));
    }
}
