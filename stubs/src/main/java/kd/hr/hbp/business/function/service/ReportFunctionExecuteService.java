// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.hr.hbp.business.function.service;

/** The function execute service named to the formula service; the evaluator runs the expression. */
public class ReportFunctionExecuteService {
}
