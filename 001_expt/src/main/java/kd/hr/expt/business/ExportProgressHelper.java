/*
 * Fills the labels of an export progress form in three stages. initText shows the file name,
 * starting title, tips and history link, and hides the success icon and the close control.
 * progressText updates the count in the title, the remaining time and the percentage. completeText
 * shows the total and the elapsed time, re-enables and recolours the file name, and swaps the
 * cancel and background buttons for the success icon. Each stage builds a fresh TextInfo whose
 * blank fields are skipped, so a label keeps its earlier text unless the new stage supplies one.
 */
package kd.hr.expt.business;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.bos.lang.Lang;
import kd.hr.expt.common.enu.HiesExportRes;

public class ExportProgressHelper {

    public static final String BTN_TOBACKGROUD = "tobackgroud";
    public static final String CTRL_SHOWHISTORY = "showhistory";
    public static final String CTRL_MAIN_TITLE = "maintitle";
    public static final String CTRL_FILENAME = "exportfilename";
    public static final String CTRL_REMAINING_TIME = "remainingtime";
    public static final String CTRL_TIPS = "tips";
    public static final String CTRL_PROGRESS = "progress";
    public static final String VECTOR_SUCCESS = "sucvector";

    /**
     * Captured once when the class is loaded; TextInfo.init compares the thread's current language
     * with it.
     */
    static Lang startLanguage = Lang.get();

    private static TextInfo init(String fileName) {
        return new TextInfo().init(fileName);
    }

    public static void initText(IFormView view, String fileName) {
        setControlText(view, init(fileName));
        view.setVisible(Boolean.FALSE, VECTOR_SUCCESS, "close");
    }

    private static TextInfo progress(String curExecuteNum, String totalNum, String remainingTime, int progress) {
        return new TextInfo().progress(curExecuteNum, totalNum, remainingTime, progress);
    }

    public static void progressText(IFormView view, String curExecuteNum, String totalNum, String remainingTime,
        int progress) {
        // A fresh TextInfo per call means fields not passed stay blank, and their labels keep the
        // text from earlier stages.
        setControlText(view, progress(curExecuteNum, totalNum, remainingTime, progress));
    }

    private static TextInfo complete(String totalNum, String totalCostTime) {
        return new TextInfo().complete(totalNum, totalCostTime);
    }

    public static void completeText(IFormView view, String totalNum, String totalCostTime) {
        setControlText(view, complete(totalNum, totalCostTime));
        view.setEnable(Boolean.TRUE, ExportProgressHelper.CTRL_FILENAME);
        Map<String, Object> map = new HashMap<>();
        // The file-name control's metadata is updated with this colour value on completion.
        map.put("fc", "#5582F3");
        view.updateControlMetadata(ExportProgressHelper.CTRL_FILENAME, map);
        view.setVisible(Boolean.FALSE, ExportProgressHelper.CTRL_TIPS, ExportProgressHelper.CTRL_PROGRESS,
            "btncancel", ExportProgressHelper.BTN_TOBACKGROUD);
        view.setVisible(Boolean.TRUE, ExportProgressHelper.VECTOR_SUCCESS, "close");
    }

    public static void setControlText(IFormView view, TextInfo textInfo) {
        // 主标题
        Label title = view.getControl(CTRL_MAIN_TITLE);
        // Each control is fetched by key and assigned to a Label, so the form must hold these keys
        // as labels.
        setControlText(title, textInfo.getMainTitle());
        // 文件名称
        title = view.getControl(CTRL_FILENAME);
        String fileName = textInfo.getFileName();
        // Only the init stage supplies a file name, so only that stage locks the field;
        // completeText enables it again.
        if (StringUtils.isNotBlank(fileName)) {
            setControlText(title, textInfo.getFileName());
            // 设置成不能编辑
            view.setEnable(Boolean.FALSE, CTRL_FILENAME);
        }
        // 预计时长
        title = view.getControl(CTRL_REMAINING_TIME);
        setControlText(title, textInfo.getRemainingTime());
        // 导出进度
        title = view.getControl(CTRL_PROGRESS);
        setControlText(title, textInfo.getProgress());
        // 提示
        title = view.getControl(CTRL_TIPS);
        setControlText(title, textInfo.getTips());
        // 历史记录
        title = view.getControl(CTRL_SHOWHISTORY);
        setControlText(title, textInfo.getHistory());
    }

    private static void setControlText(Label title, String msg) {
        // Blank messages are skipped, which is how a stage leaves alone the labels it does not
        // set; an empty string therefore never clears a label.
        if (StringUtils.isNotBlank(msg)) {
            title.setText(msg);
        }
    }

    /**
     * Holds the texts of one stage; every field starts empty, and an empty field means the
     * matching label is left as it is.
     */
    public static class TextInfo {
        // 主标题
        String mainTitle = "";
        // 文件名
        String fileName = "";
        // 预计时长
        String remainingTime = "";
        // 提示
        String tips = "";
        // 导出进度
        String progress = "";
        // 历史记录
        String history = "";

        /**
         * True when the main title is blank or the current language differs from the one captured
         * at class load.
         */
        private boolean isNotStartLanguage() {
            return StringUtils.isBlank(mainTitle) || !Lang.get().equals(startLanguage);
        }

        /**
         * The file name goes through a %s resource pattern. When isNotStartLanguage holds, the
         * file name, title, tips and history are copied into a new TextInfo, which is returned;
         * otherwise this instance is returned. Remaining time and progress are not set here.
         */
        private TextInfo init(String fileName) {
            this.fileName = String.format(ResManager.loadKDString("%s", HiesExportRes.ExportProgressHelper_1.resId(),
                "hrmp-hies-export"), fileName);
            initMainTitle();
            initTips();
            initHistory();
            if (isNotStartLanguage()) {
                TextInfo initTextInfo = new TextInfo();
                initTextInfo.setFileName(this.fileName);
                initTextInfo.setMainTitle(mainTitle);
                initTextInfo.setTips(tips);
                initTextInfo.setHistory(history);
                return initTextInfo;
            } else {
                return this;
            }
        }

        private TextInfo progress(String curExecuteNum, String totalNum, String remainingTime, int progress) {
            // The title count changes only when both numbers are given; e.g. "3" and "10" fill the
            // two positional slots of the resource pattern.
            if (StringUtils.isNotBlank(curExecuteNum) && StringUtils.isNotBlank(totalNum)) {
                mainTitle = String.format(
                    ResManager.loadKDString("正在引出数据… (%1$s/%2$s)", HiesExportRes.ExportProgressHelper_2.resId(),
                        "hrmp-hies-export"),
                    curExecuteNum, totalNum);
            }
            if (StringUtils.isNotBlank(remainingTime)) {
                this.remainingTime = String
                    .format(
                        ResManager.loadKDString("预计时长： %s", HiesExportRes.ExportProgressHelper_3.resId(),
                            "hrmp-hies-export"),
                        remainingTime);
            }
            // Zero or negative progress leaves the field blank, so the label keeps its earlier
            // percentage; e.g. 45 becomes "45%".
            if (progress > 0) {
                this.progress = progress + "%";
            }
            return this;
        }

        private TextInfo complete(String totalNum, String totalCostTime) {
            mainTitle = String.format(
                ResManager.loadKDString("引出成功，总计%1$s条数据", HiesExportRes.ExportProgressHelper_4.resId(),
                    "hrmp-hies-export"),
                totalNum);
            remainingTime = String.format(
                ResManager.loadKDString("共耗时 %s", HiesExportRes.ExportProgressHelper_5.resId(),
                    "hrmp-hies-export"),
                totalCostTime);
            // Emptying tips and progress does not clear their labels, since blank texts are
            // skipped; completeText hides those controls instead.
            tips = "";
            progress = "";
            return this;
        }

        public String getMainTitle() {
            return mainTitle;
        }

        private void initMainTitle() {
            this.mainTitle = String.format(ResManager.loadKDString("正在引出数据…",
                HiesExportRes.ExportProgressHelper_6.resId(), "hrmp-hies-export"));
        }

        public String getFileName() {
            return fileName;
        }

        public void setFileName(String fileName) {
            this.fileName = fileName;
        }

        public String getRemainingTime() {
            return remainingTime;
        }

        private void initRemainingTime() {
            this.remainingTime = ResManager.loadKDString("预计时长：正在计算", HiesExportRes.ExportProgressHelper_7.resId(),
                "hrmp-hies-export");
        }

        public String getTips() {
            return tips;
        }

        public void initTips() {
            this.tips = ResManager.loadKDString(
                "若引出时间过长，可转入后台。转入后，可前往“HR通用服务>HR引入引出>引入引出记录”查看进度与下载文件。",
                "ExportProgressHelper_8", "hrmp-hies-export");
        }

        public String getProgress() {
            return progress;
        }

        /**
         * Sets the percentage text to 0% in this instance.
         */
        public void initProgress() {
            this.progress = "0%";
        }

        public void setMainTitle(String mainTitle) {
            this.mainTitle = mainTitle;
        }

        public void setTips(String tips) {
            this.tips = tips;
        }

        public String getHistory() {
            return history;
        }

        public void setHistory(String history) {
            this.history = history;
        }

        private void initHistory() {
            this.history = ResManager.loadKDString("历史引出记录", HiesExportRes.ExportProgressHelper_9.resId(),
                "hrmp-hies-export");
        }

    }

}
