/*
 * Builds a one-sheet .xls report with Apache POI and writes it to a temporary directory on disk.
 * generateExcelFileWithTabularData drives the flow: createTabularData lays out a merged title in
 * row 0, a bold header in row 2 and data from row 3, leaving row 1 blank, then the workbook is
 * streamed to a timestamped file. All work happens in static methods that read the static
 * excelFileStore, which the Spring-managed instance rewrites in startService from the configured
 * share path, so files written before that hook runs go to the built-in default directory.
 */
package com.selsario.skywalk.common.msExcel;

import com.selsario.skywalk.common.spring.Logging;
import com.selsario.skywalk.common.spring.PostInitialize;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.util.CellRangeAddress;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class ExcelGenerator {

  private static String excelFileStore = "/ZebiSystem/system/excelTempStore/";

  @Value("${system.share.path}")
  private String systemSharePath;

  @Logging
  protected Logger logger;
  
  @PostInitialize
  public void startService() {
    // A missing or empty share path falls back to /ZebiSystem/system, which yields the same
    // directory as the static default.
    if (this.systemSharePath == null || this.systemSharePath.length() < 1) {
      this.systemSharePath = "/ZebiSystem/system";
    }
    // Overwrites a static field from instance config, so a share path of /data gives
    // /data/excelTempStore/.
    excelFileStore = this.systemSharePath + "/excelTempStore/";
  }
  
  public static File generateExcelFileWithTabularData(String title,String fileName,List<String> headers,List<List<Object>> rows) throws Exception {
    HSSFWorkbook wb = createTabularData(title,headers, rows);
    String tempFileName = generateFileName(fileName);
    FileOutputStream fileOut = null;
    try {
      // File.mkdir creates only the last directory level, so if the parent is absent the stream
      // opened below throws.
      createExcelFileStoreIfItDoesNotExist();
      fileOut = new FileOutputStream(excelFileStore + tempFileName);
      wb.write(fileOut);
    } finally {
      if (fileOut != null) {
        fileOut.close();
      }
    }
    return new File(excelFileStore + tempFileName);
  }
  
  /**
   * Headers and rows are written only when both lists are non-null and headers is non-empty;
   * otherwise the workbook holds just the title and any rows are dropped.
   */
  public static HSSFWorkbook createTabularData(String title,List<String> headers, List<List<Object>> rows) throws Exception{
    HSSFWorkbook wb = new HSSFWorkbook();
    HSSFSheet sheet = wb.createSheet("Report");
    createTitleRow(sheet,wb,title);
    if(headers != null && rows != null) {
      if(headers.size() > 0) {
        createHeaderFields(sheet,wb,headers);
        createDataFields(sheet,wb,rows);
      }
    }
    return wb;
  }
  
  private static void createExcelFileStoreIfItDoesNotExist() {
    File f = new File(excelFileStore);
    if(!f.exists()) {
      f.mkdir();
    }
  }
  
  private static String generateFileName(String fileName) {
    // nanoTime keeps repeated names apart, so "report" becomes something like report123456789.xls.
    return fileName + System.nanoTime() + ".xls";
  }
  
  // Data rows start below the title row and the header row.
  private static void createDataFields(HSSFSheet sheet,HSSFWorkbook wb, List<List<Object>> rows) {
    int rowNum = 3;
    for (int i = 0; i < rows.size(); i++) {
      List<Object> row = rows.get(i);
      HSSFRow hssfRow = sheet.createRow(rowNum + i);
      for (int j = 0; j < row.size(); j++) {
        HSSFCell cell = hssfRow.createCell(j);
        Object obj = row.get(j);
        // Only String and Integer keep their type, with Integer becoming a numeric cell; Long,
        // Double or null are written as text, such as "null".
        if(obj instanceof String) {
          cell.setCellValue((String) obj);
        } else if(obj instanceof Integer) {
          double val = (Integer) obj;
          cell.setCellValue(val);
        } else {
          cell.setCellValue(String.valueOf(obj));
        }
      }
    }
  }
  
  private static void createHeaderFields(HSSFSheet sheet,HSSFWorkbook wb, List<String> headers) {
    HSSFCellStyle hssfCS = wb.createCellStyle();
    HSSFFont font = wb.createFont();
    font.setBold(true);
    font.setColor(HSSFColor.HSSFColorPredefined.DARK_BLUE.getIndex());
    hssfCS.setFont(font);
    
    HSSFRow row = sheet.createRow((short) 2);
    for (int i = 0; i < headers.size(); i++) {
      String title = headers.get(i);
      HSSFCell cell = row.createCell(i);
      cell.setCellStyle(hssfCS);
      cell.setCellValue(title);
    }
    
    // Every header column gets one shared width: a longest header of 6 gives 8, lengths 10 to 18
    // stay as they are, and 25 is capped at 18.
    int maxCharacters = findMaxCharacterLengthInHeaders(headers);
    if(maxCharacters < 10) {
      maxCharacters = maxCharacters + 2;
    } else if(maxCharacters > 18) {
      maxCharacters = 18;
    }
    // Column width is given in units of 1/256th of a character.
    for (int i = 0; i < headers.size(); i++) {
      sheet.setColumnWidth(i, maxCharacters * 256);
    }
  }
  
  private static int findMaxCharacterLengthInHeaders(List<String> headers) {
    // Assumes at least one header, which holds because createTabularData reaches this only when
    // headers is non-empty.
    int maxLength = headers.get(0).length();
    for(String s: headers) {
      int len = s.length();
      if(maxLength < len) {
        maxLength = len;
      }
    }
    return maxLength;
  }

  private static void createTitleRow(HSSFSheet sheet,HSSFWorkbook wb, String title) throws Exception {
    // The title spans columns 0 to 15 no matter how many headers there are.
    CellRangeAddress cra = new CellRangeAddress(0, 0, 0, 15);
    sheet.addMergedRegion(cra);
    HSSFRow row = sheet.createRow((short) 0);
    HSSFCell cell = row.createCell((short) 0);
    cell.setCellValue(title);
    HSSFCellStyle hssfCS = wb.createCellStyle();
    HSSFFont font = wb.createFont();
    // Font height is given in twentieths of a point, so 256 gives 12.8 points.
    font.setFontHeight((short) (16 * 16));
    font.setBold(true);
    font.setColor(HSSFColor.HSSFColorPredefined.BLUE.getIndex());
    hssfCS.setFont(font);
    cell.setCellStyle(hssfCS);
  }
}
