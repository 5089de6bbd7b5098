/*
 * Sets limits for the import and export runtime: batch sizes, timeouts in minutes, polling
 * intervals in milliseconds, and queue and memory sizes. It also provides static helpers that read
 * switches from JVM system properties. The numeric limits are compile-time constants and are
 * inlined into callers. The switches are read again on every call, so a property set with -D or
 * System.setProperty takes effect on the next read. getAllConfigInfo gathers the current value of
 * each switch.
 */
package kd.hr.hies.common.constant;

import java.util.HashMap;
import java.util.Map;

/**
 * MonitorConfig
 */
public interface MCConfigConstant{

    /**
     * 监听器超时时间  单位=min
     */
    int MONITOR_TIMEOUT = 10;

    /**
     * Dispatcher：一批数据提交到队列的最长等待时间 超时失败  单位=min
     */
    int PUT_QUEUE_TIMEOUT = 10;

    /**
     * Worker: 1.每多少条进行一次校验 2.监听执行进度的步长
     */
    int VALIDATE_BATCH_SIZE = 1000;

    /**
     * Worker：从队列中获取数据，每多少条进行一次处理
     */
    int WORKER_BATCH_SIZE = 1000;
    /**
     * Task-Dispatcher：生成一批 Task 数据时，每多少条进行一次数据库事务提交
     */
    int DB_TRAN_BATCH_SIZE = 50;

    /**
     * Task-Dispatcher：建议 Task Size
     */
    int MIN_OP_SUGGEST_BATCH_SIZE = 50;

    /**
     * Task-Dispatcher：每个应用 @Task的最小执行线程数  根据最小Task size计算
     */
    int MIN_OP_SUGGEST_THREADS = 1;

    /**
     * Task-Dispatcher：每个应用 @RunTask 所运行的超时时间  单位=min
     */
    int RUN_TASK_TIME_OUT = 20;

    /**
     * Worker：放入队列时最大自动重试次数
     */
    int MAX_PUT_QUEUE_RETRY_TIMES = 100;

    /**
     * Excel:Excel每个 SHEET 的最大数据条数  超过后会拆分为多个Sheet进行存储
     */
    int SPLIT_EXCEL_MAX_ROW_COUNT = 1048576;

    /**
     * PROGRESSER：竞争锁检测间隔  单位=ms
     */
    int PROGRESSER_INTERVAL = 1000;

    /**
     * TERMINATOR：竞争锁检测间隔  单位=ms
     */
    int TERMINATOR_INTERVAL = 2000;

    /**
     * MONITOR：竞争锁检测间隔  单位=ms
     */
    int MONITOR_INTERVAL = 2000;

    /**
     * 预计剩余时间分析器：检查间隔 单位=ms
     */
    int TIME_REMAININGANALYSER_INTERVAL = 1000;


    /**
     * 队列大小
     */
    int QUEUE_SIZE = 3000;

    /**
     * 标准费用
     */
    int CALLOP_STANDEXPENSE = 3000;

    /**
     * 标准费用单次处理最大条数
     */
    int CALLOP_MAXBATCHSIZE = 1000;

    /**
     * 算法最小剩余内存
     */
    int ALGO_MIN_REMAIN_MEMORY_SIZE = 3024;

    /**
     * 算法JOIN最小剩余内存
     */
    int ALGO_JOIN_MIN_REMAIN_MEMORY_SIZE = 1048;

    /**
     * 关联实体临时数据嵌套循环模式阈值
     */
    int ALGO_RELATE_TEMP_DATA_NEST_LOOP_MODEL_THRESHOLD = 200000;

    /**
     * 关联实体临时数据嵌套循环模式每批条数
     */
    int ALGO_RELATE_TEMP_DATA_NEST_LOOP_MODEL_BATCH_SIZE = 1000;

    int EXCEL_ROW_ACCESS_WINDOW_SIZE = 5000;

    /**
     * F7基础资料查询最大条数
     */
    int F7BD_QUERY_MAX_COUNT = 100000;

    /**
     * F7基础资料关联查询最大条数
     */
    int F7BD_RELQUERY_MAX_COUNT = 10000;


    /**
     * 配置开关
     */

    /**
     * Dispatcher：debug task，在非 DEBUG 环境下启用
     */
    String KEY_HR_HIES_DEBUGOFFLINETASK = "hr.hies.debugOffLineTask";

    /**
     * Dispatcher：将任务直接执行，而无需使用 task 队列
     */
    String KEY_HR_HIES_DISABLETASKQUEUE = "hr.hies.disableTaskQueue";

    /**
     * Dispatcher: 在非 DEBUG 环境下，最大线程数
     */
    String KEY_HR_HIES_TASKDISPATCHER_MAXTHREAD = "hr.hies.taskDispatcher.maxThread";

    /**
     * Monitor日志输出
     */
    String KEY_HR_HIES_ISPRINTMONITORLOG = "hr.hies.isPrintMonitorLog";

    /**
     * Worker：数据校验器并发线程数  默认=4
     */
    String KEY_HR_HIES_WORKER_MAXTHREAD = "hr.hies.worker.maxThread";

    /**
     * Builds a five-entry map keyed by the property names. Its values are Boolean, Boolean,
     * Integer, String and Integer in that order, because isPrintMonitorLog returns raw text.
     */
    static Map<String, Object> getAllConfigInfo() {
        Map<String, Object> map = new HashMap<>(16);
        map.put(KEY_HR_HIES_DEBUGOFFLINETASK, debugOffLineTask());
        map.put(KEY_HR_HIES_DISABLETASKQUEUE, isDisableTaskQueue());
        map.put(KEY_HR_HIES_TASKDISPATCHER_MAXTHREAD, getTaskDispatcherMaxThread());
        map.put(KEY_HR_HIES_ISPRINTMONITORLOG, isPrintMonitorLog());
        map.put(KEY_HR_HIES_WORKER_MAXTHREAD, getWorkerMaxThread());
        return map;
    }

    /**
     * Boolean.parseBoolean returns true only for true in any letter case. An unset property uses
     * the default false, and other text such as yes also gives false.
     */
    static boolean debugOffLineTask() {
        return Boolean.parseBoolean(System.getProperty(KEY_HR_HIES_DEBUGOFFLINETASK, "false"));
    }

    static boolean isDisableTaskQueue() {
        return Boolean.parseBoolean(System.getProperty(KEY_HR_HIES_DISABLETASKQUEUE, "false"));
    }

    /**
     * Parses the property as an int with default 8. Text that fails to parse, such as eight, is
     * caught and also gives 8. Any parsable number, including 0 or a negative one, is returned
     * unchanged.
     */
    static int getTaskDispatcherMaxThread() {
        try {
            return Integer.parseInt(System.getProperty(KEY_HR_HIES_TASKDISPATCHER_MAXTHREAD, "8"));
        }catch (Throwable e){
            return 8;
        }
    }

    /**
     * Returns the property text unparsed, with default true, so callers compare the string
     * themselves.
     */
    static String isPrintMonitorLog() {
        return System.getProperty(KEY_HR_HIES_ISPRINTMONITORLOG, "true");
    }

    /**
     * Same parse and fallback as getTaskDispatcherMaxThread, but an unset or unparsable value
     * gives 4.
     */
    static int getWorkerMaxThread() {
        try {
            return Integer.parseInt(System.getProperty(KEY_HR_HIES_WORKER_MAXTHREAD, "4"));
        }catch (Throwable e){
            return 4;
        }
    }

}
