/*
 * Runs one large Excel export job as a Callable, sharing a running-task counter and a semaphore
 * with the dispatcher that submits it. call() installs the caller's RequestContext from the
 * parameter map and builds an ExportContext from the task parameters: system settings, template,
 * form view, bill list, filters, plugins and primary keys. It then hands the work to
 * ExportStart.start(). Whether the run completes, is stopped or fails, the finally block writes a
 * result map into the "hies" app cache, reports progress 100, saves a TaskInfo record and writes
 * an operation log. The counter is incremented on entry, and in the innermost finally it is
 * decremented and one semaphore permit is released.
 */
package kd.hr.expt.core.init;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.datamodel.IListModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.list.QueryResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.IFormController;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.NetAddressUtils;
import kd.hr.expt.business.ExportListHelper;
import kd.hr.expt.common.dto.ExportContext;
import kd.hr.expt.common.dto.ExportLog;
import kd.hr.expt.common.plugin.HRExportPlugin;
import kd.hr.expt.common.util.ExportUtil;
import kd.hr.expt.common.util.UserExportPluginUtil;
import kd.hr.expt.core.monitor.Monitor;
import kd.hr.hbp.business.service.operatelog.OperateLogService;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hies.business.TaskInfoHelper;
import kd.hr.hies.business.TaskService;
import kd.hr.hies.business.TemplateConfService;
import kd.hr.hies.common.constant.ImportCacheKeyType;
import kd.hr.hies.common.constant.MCConfigConstant;
import kd.hr.hies.common.dto.TaskInfo;
import kd.hr.hies.common.enu.TaskResult;
import kd.hr.hies.common.enu.TaskState;
import kd.hr.hies.common.task.IEGlobalTaskUtil;
import kd.hr.hies.common.util.MethodUtil;

/**
 * 执行大Excel导出任务
 */
public class BigExcelExportTask implements Callable<Object> {
	private static final Log logger = LogFactory.getLog(BigExcelExportTask.class);
	/**
	 * Counter shared with the dispatcher and other tasks; call() increments it on entry and
	 * decrements it in its last finally, so it tracks calls currently inside call().
	 */
	private AtomicInteger childThreadMonitor;
	/**
	 * Supplies the semaphore that receives one permit at the end of every call().
	 */
	private ExportTaskDispatcher dispatcher;
	/**
	 * Raw task parameters; call() removes "requestContext" from this map, so the map is changed by
	 * the task and the later JSON log line omits the context.
	 */
	private Map<String, Object> params;
	/**
	 * Set only by initFormView when a view had to be rebuilt from recovery data; the finally block
	 * releases the view only in that case, leaving session-owned views alone.
	 */
	private boolean isNewView = false;
	/**
	 * Keeps the given references; nothing runs until call().
	 */
	public BigExcelExportTask(Map<String, Object> params,
							  ExportTaskDispatcher dispatcher,
							  AtomicInteger childThreadMonitor) {
		this.childThreadMonitor = childThreadMonitor;
		this.dispatcher = dispatcher;
		this.params = params;
	}


	/**
	 * Setup runs in dependency order. The RequestContext comes before the task status update and
	 * service calls, and the template comes before initUserPlugin reads its plugin field. The form
	 * view precedes the bill list, which precedes initByListParam and initAllPkid. Every path that
	 * does not throw returns null.
	 */
	@Override
	public Object call() throws Exception {
		// Counted before anything can fail, so the decrement in the final finally always has a
		// matching increment.
		childThreadMonitor.getAndIncrement();
		long start = System.currentTimeMillis();
		ExportContext exportContext = new ExportContext();
		// Read before the try because initFormView uses this flag to decide whether a missing view
		// may be rebuilt.
		exportContext.setRecoveryTask((Boolean)params.get("isRecoveryTask"));
		// Created outside the try so the catch and finally blocks can always reach the context and
		// monitor.
		ExportStart exportStart = new ExportStart(exportContext);
		try {
			/**
			 *  初始化性能监测 BEGIN
			 */
			Long taskPkid = (Long) params.get("taskPkId");
			// The monitor is registered in the ExportStart worker map under its own name.
			Monitor monitor = new Monitor(exportStart);
			exportStart.getWorkers().put(monitor.getName(), monitor);
			// Captures the start time, IP addresses and task identity in the trace before any
			// other work.
			recordTraceLog(exportStart, params, start);
			/**
			 *  初始化性能监测 END
			 */
			/**
			 * 1. 从外部线程取得 RequestContext 构造, 保证导出过程中有可追踪的日志
			 */
			Object sourceRc = params.remove("requestContext");
			// The context arrives either as a RequestContext object or as any other value whose
			// text is parsed as RequestContext JSON.
			if(sourceRc instanceof RequestContext){
				RequestContext.set((RequestContext)sourceRc);
			}else{
				RequestContext.set(JSONObject.parseObject(sourceRc.toString(), RequestContext.class));
			}
			// Syncs the trace id for this thread so its log lines can be matched with the
			// caller's.
			MethodUtil.syncRequestTraceId(RequestContext.get());
			exportStart.getMonitor().getExportTrace().getOther().put("traceId",RequestContext.get().getTraceId());
			logger.info("BigExcelExportTask_started!trace_id="+RequestContext.get().getTraceId() + ",params="+JSONObject.toJSONString(params));

			exportContext.setRc(RequestContext.get());
			// Moves the task to its AFOOT status before any export work starts.
			TaskService.updateTaskAFOOTStatus(taskPkid);

			initGlobalSysParam(exportContext);

			exportContext.setExportLog(new ExportLog());
			// userStartTime is copied here; the finally block later adds userEndTime, and both are
			// read by collectAppCacheData and saveTaskInfo.
			exportContext.setExtOption(initExtOption(params));

			exportContext.setTaskPkId(taskPkid);
			String tplpkid = (String) params.get("tplpkid");
			// The template id arrives as text; without it tpl stays null, and initUserPlugin then
			// uses only the main form id as the entity list. A non-numeric id throws and is
			// handled as a failure.
			if(StringUtils.isNotEmpty(tplpkid)) {
				exportContext.setTplPkid(Long.parseLong(tplpkid));
				exportContext.setTpl(TemplateConfService.load(exportContext.getTplPkid()));
			}

			exportContext.setAppId((String) params.get("ServiceAppId"));

			String formId = (String) params.get("formId");
			exportContext.setMainFormId(formId);
			exportContext.setQueryEntityId((String) params.get("queryEntityId"));
			exportContext.setFileName((String) params.get("exportFileName"));
			exportContext.setExportModle((String) params.get("exportModle"));
			exportContext.setExportType((String) params.get("exportType"));
			exportContext.setCurrentList((Boolean) params.get("isCurrentList"));
			exportContext.setPwdport((String) params.get("pwdport"));

			String pageId = (String) params.get("pageId");
			exportContext.setPageId(pageId);

			// recoveryInfo is only read when no live view exists for the page and this is a
			// recovery task.
			exportContext.setFormView(initFormView(exportContext, (Map)params.get("recoveryInfo")));

			// List-based setup runs only for current-list exports: the bill list comes first
			// because both initByListParam and the clone read it.
			if(exportContext.isCurrentList()){
				exportContext.setBillList(initBillList(exportContext.getFormView()));
				exportContext.setByListParam(initByListParam(exportContext));
				exportContext.setBillListClone(initBillListClone(exportContext.getBillList(), exportStart));
			}
			exportContext.setMainEntityType(MetadataServiceHelper.getDataEntityType(exportContext.getMainFormId()));

			//如果是模板导出，则取模板的查询实体类型
			if(!"ByList".equalsIgnoreCase(exportContext.getExportModle())){
				exportContext.setTplQueryEntityType(getTplQueryEntityType(exportContext.getTpl()));
			}


			// Filters are taken from the list query builder only when a query entity id was
			// passed.
			if(StringUtils.isNotEmpty(exportContext.getQueryEntityId())){ //按查询实体导出时，取列表过滤条件
				ExportListHelper exportListHelper = new ExportListHelper(exportStart);
				exportContext.setListFilters(exportListHelper.getListQueryBuilder().getFilters());
			}

			// Runs after the template and extOption are set, because initUserPlugin reads the
			// template's plugin field and extParam.
			initUserPlugin(exportStart, (String) params.get("opPlugins"), (String) params.get("listPlugins"));
			// Computed last, after filters and plugins are in place; initAllPkid may replace the
			// total count set by initByListParam.
			exportContext.setAllPkIds(initAllPkid(exportStart));
			exportStart.start();
			/**
			 * 结束时，往appcache放入缓存成功标识
			 */
			IHRAppCache cache = HRAppCache.get("hies");
			// Reached only when start() returns normally; the status key is built from the task
			// id, the EXPORT type and "status".
			cache.put(MethodUtil.getTaskCachePath(String.valueOf(exportContext.getTaskPkId()), ImportCacheKeyType.EXPORT, "status"), "finished");
			return null;
		}catch(InterruptedException e){
			// Separates a requested stop (system or user) from an unexpected interrupt; both flags
			// go into the trace either way. The exception is not rethrown, so call() returns null
			// afterwards.
			boolean sysTerminator = exportContext.isSysTerminator();
			boolean userHasTerminator = exportContext.isUserHasTerminator();
			exportStart.getMonitor().getExportTrace().getOther().put("sysTerminator",sysTerminator);
			exportStart.getMonitor().getExportTrace().getOther().put("userHasTerminator",userHasTerminator);
			if(sysTerminator || (userHasTerminator && null != exportStart)) {
				exportStart.end();
				/**
				 * 终止时，往appcache放入缓存终止标识
				 */
				IHRAppCache cache = HRAppCache.get("hies");
				cache.put(MethodUtil.getTaskCachePath(String.valueOf(exportContext.getTaskPkId()), ImportCacheKeyType.EXPORT, "status"), "stop");
				logger.info("BigExcelExportTask_user_normally_InterruptedException.");
			}else {
				logger.error("BigExcelExportTask_InterruptedException.", e);
			}
		}catch (Throwable e) {
			logger.error(e);
			if(null != exportStart) {
				exportStart.end();

			}
			exportStart.writeErrorLog(e);
			exportStart.getExportContext().setSysTerminator(true);
			throw new KDException(new ErrorCode("001", "BigExcelExportTask_start failed."), "", e);
		}finally{
			try {
				// Written first because collectAppCacheData and saveTaskInfo both read
				// userEndTime.
				exportContext.getExtOption().put("userEndTime", System.currentTimeMillis());
				collectAppCacheData(exportStart, start);
				//不管终止还是完成，缓存回调的进度始终是100%
				IEGlobalTaskUtil.feedbackProgress(String.valueOf(exportContext.getTaskPkId()),100, ImportCacheKeyType.EXPORT);
				// Records the whole call() duration under this class.
				exportStart.getMonitor().addExpenseStatistics(BigExcelExportTask.class, System.currentTimeMillis() - start, true);
				//如果是新创建的view, 则当任务完成后, 需要释放
				if(isNewView && exportContext.getFormView() != null) {
					boolean ret = MethodUtil.releaseView(exportContext.getFormView());
					exportStart.getMonitor().getExportTrace().getOther().put("releaseView",ret);
				}
				// saveTaskInfo catches its own errors and always returns an info object, so these
				// log lines are safe to run.
				TaskInfo info = saveTaskInfo(exportStart, start);
                logger.info(String.format("Systemerrlog-> %s", info.getSystemerrlog()));
                logger.info(String.format("Performancelog-> %s", info.getPerformancelog()));
                logger.info(String.format("Pluginrunlog-> %s", info.getPluginrunlog()));

				//写入操作日志
				OperateLogService.commonWriteLog(
					ResManager.loadKDString("开始引出", "BigExcelExportTask_2", "hrmp-hies-export"),
					ResManager.loadKDString("引出完成", "BigExcelExportTask_1", "hrmp-hies-export"),
					exportContext.getMainFormId(),
					exportContext.getAppId()
				);
			}catch(Throwable e){
				// Errors in this reporting block are only logged, so they neither hide the outcome
				// of the main block nor skip the release below.
				logger.error("BigExcelExportTask_finally_error.", e);
			}finally{
				// Pairs with the increment at the start of call(); together with the semaphore
				// release, this hands the slot back to the dispatcher, even when a step above throws.
				childThreadMonitor.getAndDecrement();
				dispatcher.getChildThreadSemaphore().release();
			}
		}
		return null;
	}

	/**
	 * Looks up the page's view in the current session. Only when it is missing and the task is a
	 * recovery task does it rebuild the view from recoveryInfo's pageJson and cacheMap (a JSON map
	 * of strings) and set isNewView. A found or rebuilt view gets its IFormController listener
	 * registered; otherwise null is returned, and initBillList and initAllPkid then return null
	 * too.
	 */
	private IFormView initFormView(ExportContext exportContext, Map<String,Object> recoveryInfo) {
		IFormView view = SessionManager.getCurrent().getView(exportContext.getPageId());
		if(view == null && exportContext.isRecoveryTask()){
			Object pageJson = recoveryInfo.get("pageJson");
			Object cacheMap = recoveryInfo.get("cacheMap");
			view = MethodUtil.recoveryView((String) pageJson, JSONObject.parseObject((String)cacheMap, new TypeReference<Map<String, String>>(){}));
			isNewView = true;
		}
		if(view != null) {
			IFormController srv = view.getService(IFormController.class);
			srv.registerListener();
			return view;
		}
		return null;
	}

	/**
	 * Collects three plugin sources and passes them to getHRExportPlugin, which builds the
	 * instances kept on the context: the template's "plugin" field, a comma-split listPlugins
	 * string (blank gives an empty list, "a,b" gives two names) and the opPlugins string. The
	 * entity list is the main form id alone without a template, or every entity of the template.
	 * The call also passes extParam and the context's custom params.
	 */
	private void initUserPlugin(ExportStart exportStart, String opPluginsstr, String listPluginstr) {
		ExportContext exportContext = exportStart.getExportContext();
		String templatePlugins = null;
		if(exportContext.getTpl() != null){
			templatePlugins = exportContext.getTpl().getString("plugin");
		}
		String[] splitPl = new String[0];
		if(StringUtils.isNotBlank(listPluginstr)){
			splitPl = StringUtils.split(listPluginstr, ",");
		}
		List<HRExportPlugin> listPlugins = UserExportPluginUtil.getListPlugin(Arrays.asList(splitPl));
		List<String> tplAllEntitys = new LinkedList<>();
		if(exportContext.getTpl() == null){
			tplAllEntitys.add(exportContext.getMainFormId());
		}else {
			tplAllEntitys = MethodUtil.getTplAllEntitys(exportContext.getTpl());
		}
		List<HRExportPlugin> hrExportPlugin = UserExportPluginUtil.getHRExportPlugin(opPluginsstr, 
			templatePlugins, listPlugins, (String)exportContext.getExtOption().get("extParam"),
			exportContext.getCustomParams(), tplAllEntitys);
		exportContext.setUserPluginInstances(hrExportPlugin);
	}

	/**
	 * Returns a map holding either "selectedRows" or "realCount", and sets the total bill count. A
	 * null bill list gives an empty map and leaves the count untouched.
	 */
	private Map<String, Object> initByListParam(ExportContext exportContext){
		Map<String, Object> map = Maps.newHashMapWithExpectedSize(2);
		BillList billList = exportContext.getBillList();
		if(billList == null){
			return map;
		}
		// Fetches a single row only to inspect its object type for fseq and seq properties.
		QueryResult queryResult = billList.queryBatchData(0, 1);
		exportContext.setExistFSeq(queryResult.getCollection().getDynamicObjectType().getProperty("fseq")!=null);
		exportContext.setExistSeq(queryResult.getCollection().getDynamicObjectType().getProperty("seq")!=null);

		if("Select".equalsIgnoreCase(exportContext.getExportType())){
			ListSelectedRowCollection selectedRows = billList.getSelectedRows();
			map.put("selectedRows", selectedRows);
			// Used as a set so rows sharing a primary key are counted once; for example, three
			// selected rows where two share a key give a total of 2.
			Map<Object, Object> temp = Maps.newHashMapWithExpectedSize(selectedRows.size());
			for(ListSelectedRow row : selectedRows){
				temp.put(row.getPrimaryKeyValue(), null);
			}
			exportContext.setTotalBillCount(temp.size());
		}else{
			// For non-Select exports the real count is stored. It becomes the total only for
			// query-entity exports; otherwise the model's bill data count is used.
			int realCount = billList.getListModel().getRealCount();
			map.put("realCount", realCount);
			if(StringUtils.isNotEmpty(exportContext.getQueryEntityId())) {
				//只有查询实体类型导出,且导出类型为全部时, 需要使用listModel.getRealCount, 否则使用getBillDataCount
				exportContext.setTotalBillCount(realCount);
			}else{
				exportContext.setTotalBillCount(billList.getListModel().getBillDataCount());
			}
		}
		return map;
	}

	/**
	 * Builds the "result" map in the "hies" app cache. It holds elapsed milliseconds since start,
	 * finished and total counts as strings, the file path, both termination flags, the end time,
	 * and a formatted cost from the user start and end times.
	 */
	private void collectAppCacheData(ExportStart exportStart, long start) {
		ExportContext exportContext = exportStart.getExportContext();
		int finishedBillCount = exportContext.getFinishedBillCount().get();
        int totalBillCount = exportContext.getTotalBillCount();
        long spense = System.currentTimeMillis() - start;
        Long startTime = (Long) exportContext.getExtOption().get("userStartTime");
        Long endTime = (Long) exportContext.getExtOption().get("userEndTime");

        Map<String, Object> customData = Maps.newHashMapWithExpectedSize(2);
        customData.put("spendTotalTime", String.valueOf(spense));
        customData.put("finishedBillCount", String.valueOf(finishedBillCount));
        customData.put("totalBillCount", String.valueOf(totalBillCount));
        customData.put("filePatch", exportContext.getFilePath());
        //记录用户终止与系统终止状态
        boolean userHasTerminator = exportContext.isUserHasTerminator();
        customData.put("userHasTerminator",userHasTerminator);
        boolean isSysTerminator = exportContext.isSysTerminator();
        customData.put("sysTerminator", String.valueOf(isSysTerminator));
        customData.put("userEndTime", String.valueOf(endTime));
        customData.put("totalCostStr", TaskInfoHelper.costTimeIgnoreMs(endTime, startTime));

		IHRAppCache cache = HRAppCache.get("hies");
		cache.put(MethodUtil.getTaskCachePath(String.valueOf(exportContext.getTaskPkId()), ImportCacheKeyType.EXPORT, "result"), customData);
	}

	/**
	 * Holds the caller's userStartTime and extParam plus fixed defaults, including the maximum row
	 * count per split Excel file from MCConfigConstant.
	 */
	private Map<String, Object> initExtOption(Map<String, Object> map){
		Map<String, Object> option = new HashMap();
		option.put("userStartTime", map.get("userStartTime"));
		option.put("extParam", map.get("extParam"));
		option.put("queryStandexpense", MCConfigConstant.CALLOP_STANDEXPENSE);
		option.put("isFilterToSelectByList",true);
		option.put("allowUseTempTableBySelect",false);
		option.put("splitExcelMaxRowCount",MCConfigConstant.SPLIT_EXCEL_MAX_ROW_COUNT);//split拆分导出文件最大行数
		return option;
	}

	/**
	 * Reads the "billlistap" control. When its list model has no provider yet, it sets the filter
	 * parameter, key fields and list fields. A KDBizException from setListFields is only logged as
	 * a warning and the bill list is still returned.
	 */
	private BillList initBillList(IFormView view){
		if(view == null){
			return null;
		}
		BillList billList = view.getControl("billlistap");
		if(billList == null){
			return null;
		}
		IListModel listModel = billList.getListModel();
		if(listModel.getProvider() == null) {
			//设置过滤参数.
			listModel.setFilterParameter(billList.generalFilterParameter());
			listModel.setNeedKeyFields(true);
			try {
				listModel.setListFields(billList.getListFields());
			} catch (KDBizException e) {
				logger.warn("可能列表元数据存在已经被删除的字段导致异常.",e);
			}
		}
		return billList;
	}

	/**
	 * Clones only for "ByList" mode. A clone failure is logged and written to the export error
	 * log, and null is returned so the export continues; the clone time is recorded in the
	 * monitor.
	 */
	private BillList initBillListClone(BillList billList, ExportStart exportStart){
		if(!"ByList".equalsIgnoreCase(exportStart.getExportContext().getExportModle())){
			return null;
		}
		try {
			long start = System.currentTimeMillis();
			BillList billListClone = ExportUtil.cloneBillList(billList);
			exportStart.getMonitor().addExpenseStatistics("initBillListClone", System.currentTimeMillis() - start, true);
			return billListClone;
		}catch (Throwable throwable){
			logger.error(throwable);
			exportStart.writeErrorLog(throwable);
		}
		return null;
	}

	/**
	 * Returns null without a form view. Otherwise it picks the current-list or other-list key
	 * query and times it. A non-empty result replaces the total count (500 keys give a total of
	 * 500); an empty one keeps the earlier count.
	 */
	private List<Object> initAllPkid(ExportStart exportStart){
		ExportContext exportContext = exportStart.getExportContext();
		long start = System.currentTimeMillis();
		ExportListHelper exportListHelper = new ExportListHelper(exportStart);
		if(exportContext.getFormView() != null){
			List<Object> allPkIds = exportContext.isCurrentList() ?
				exportListHelper.getAllPkIds() : exportListHelper.getAllPkIdsForNotCurrentList();
			exportStart.getMonitor().addExpenseStatistics("initAllPkid", System.currentTimeMillis() - start, true);
			if(allPkIds.size() > 0) {
				exportContext.setTotalBillCount(allPkIds.size());
			}
			return allPkIds;
		}
		return null;
	}

	/**
	 * Copies counts, times, file path and status into a TaskInfo and persists it via
	 * TaskInfoHelper.doUpdate. The fail amount is total minus finished, so 120 and 100 give 20.
	 * Either termination flag gives TERMINATED; otherwise the status is FINISHED, with SUCCESS
	 * only when finished equals total. The interrupt time is set only for user stops. Errors are
	 * logged and the partly filled info is returned.
	 */
	private TaskInfo saveTaskInfo(ExportStart exportStart, long start){
		TaskInfo info = new TaskInfo();
		try {
			ExportContext exportContext = exportStart.getExportContext();
			info.setId(exportContext.getTaskPkId());
			info.setTotalamount(exportContext.getTotalBillCount());
			info.setSucamount(exportContext.getFinishedBillCount().get());
			info.setFailamount(exportContext.getTotalBillCount() - exportContext.getFinishedBillCount().get());

			Long starttime = (Long) exportContext.getExtOption().get("userStartTime");
			Long endtime = (Long) exportContext.getExtOption().get("userEndTime");

			info.setEtime(new Date(endtime));
			// Total cost is the millisecond gap between the user start and end times, cast to int.
			info.setTotalcost((int) (endtime - starttime));
			info.setProgress(100);
			info.setDownloadfileurl(exportContext.getFilePath());

			boolean sysTerminator = exportContext.isSysTerminator();
			boolean userHasTerminator = exportContext.isUserHasTerminator();
			if(sysTerminator || userHasTerminator){
				info.setStatus(TaskState.TERMINATED);
			}else {
				info.setStatus(TaskState.FINISHED);
				if (exportContext.getTotalBillCount() == exportContext.getFinishedBillCount().get()) {
					info.setResult(TaskResult.SUCCESS);
				} else {
					info.setResult(TaskResult.FAIL);
				}
			}
			if(userHasTerminator){
				info.setInttime(new Date());
			}

			long spense = System.currentTimeMillis() - start;
			exportStart.getMonitor().addExpenseStatistics("total", spense, true);
			int finishedBillCount = exportStart.getExportContext().getFinishedBillCount().get();
			int totalBillCount = exportStart.getExportContext().getTotalBillCount();
			HashMap<String, Object> billCount = exportStart.getMonitor().getExportTrace().getBillCount();
			billCount.put("totalBillCount",totalBillCount);
			billCount.put("finishedBillCount",finishedBillCount);
			exportStart.getMonitor().computeAverageExpense();
			info.setPerformancelog(exportStart.getMonitor().getPerformancelog());
			info.setSystemerrlog(SerializationUtils.toJsonString(exportContext.getExportLog().getErrorLogs()));
            // Joins plugin class names with a trailing comma, e.g. two plugins give "x.P1,y.P2,".
            StringBuilder str = new StringBuilder();
            exportContext.getUserPluginInstances().forEach(pl -> {
                str.append(pl.getClass().getName());
                str.append(",");
            });
            info.setPluginrunlog(str.toString());

			TaskInfoHelper.doUpdate(info);

		}catch(Throwable e){
			logger.error("saveTaskInfo_exception.", e);
		}
		return info;
	}


	/**
	 * Reads the template's queryentity.number and returns its metadata only if that is a
	 * QueryEntityType; an empty number or any other entity type gives null.
	 */
	private QueryEntityType getTplQueryEntityType(DynamicObject tpl){
		String queryentity = tpl.getString("queryentity.number");
		if(StringUtils.isNotEmpty(queryentity)){
			MainEntityType entityType = EntityMetadataCache.getDataEntityType(queryentity);
			if(entityType instanceof QueryEntityType){
				return (QueryEntityType)entityType;
			}
		}
		return null;
	}
	/**
	 * Loads the hies_diaesysparam record with no filter; its isexptautofillpentry flag becomes the
	 * context's fill-parent setting.
	 */
	private void initGlobalSysParam(ExportContext context) {
		QFilter[] qFilters = null;
		DynamicObject sysparam = BusinessDataServiceHelper.loadSingle("hies_diaesysparam", qFilters);
		context.setSysParam(sysparam);
		boolean isexptautofillpentry = sysparam.getBoolean("isexptautofillpentry");
		context.setFillParent(isexptautofillpentry);
	}

	/**
	 * Fills the monitor trace's shared map with the run's start time, source and executing IPs,
	 * recovery flag, task id and memory config. sourceIp falls back to an empty string because
	 * ConcurrentHashMap does not accept null values.
	 */
	private void recordTraceLog(ExportStart exportStart,Map map,long startTime) {
		ConcurrentHashMap<String, Object> other = exportStart.getMonitor().getExportTrace().getOther();
		other.put("taskExecuteTime", HRDateTimeUtils.format(new Date(startTime)));
		other.put("sourceIp", map.getOrDefault("sourceIp",""));
		other.put("excuteIp", NetAddressUtils.getLocalIpAddress());
		other.put("isRecoveryTask", params.get("isRecoveryTask"));
        other.put("taskPkId",map.get("taskPkId"));
        other.put("memoryConfig", MethodUtil.getMemoryConfig());
	}
}
