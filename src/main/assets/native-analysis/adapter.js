// Binds the account's context, the locked snapshot and the dataset for the release's scripts, and
// shapes their analysis into what the results page reads.
function nativeBindAnalysis(context, snapshot, dataset) {
  window.__OFFERPILOT_CONTEXT = context;
  window.__OFFERPILOT_SNAPSHOT = snapshot;
  window.__OFFERPILOT_ANALYSIS_DATA = dataset;
}

function nativeAnalysisRow(item, report) {
  var course = item.course;
  var catalogue = COURSE_CATALOGUE_DATA.courses[course.key] || {};
  var institution = COURSE_FACULTY_DATA.institutions[course.institution] || {};
  var display = COURSE_DISPLAY_DATA[course.key] || {};
  var score = String(item.score);
  var formula = '最佳' + course.best_of + '科' + Object.keys(course.weights).map(function (subject) {
    return '，' + OfferPilotApp.subjectLabel(subject) + ' ×' + course.weights[subject];
  }).join('');
  return {
    key: course.key,
    code: course.code,
    name: catalogue.name || course.code,
    englishName: catalogue.nameEn || '',
    university: course.institution,
    universityName: institution.name || course.institution,
    eligibility: {
      status: item.eligible ? 'met' : 'unmet',
      checks: item.checks.map(function (check) {
        return {
          label: OfferPilotApp.subjectLabel(check.subject),
          detail: '須達第' + check.required + '級（' + (check.level ? '你：' + OfferPilotApp.levelLabel(check.level) : '未有成績') + '）',
          met: check.met
        };
      })
    },
    currentFormula: { scoreDisplay: score, year: report.formula_year, method: formula },
    scoreDisplay: score,
    currentScoreText: report.formula_year + ' 課程公式分 ' + score,
    formulaLabel: formula,
    comparison: {
      unified_table_basis: true,
      cohort_year: report.cohort_year,
      formula_year: report.formula_year,
      calculated_score: item.score,
      median: course.median,
      lower_quartile: course.lower_quartile,
      upper_quartile: course.upper_quartile
    },
    history: [{ year: report.cohort_year, median: course.median, lower_quartile: course.lower_quartile, upper_quartile: course.upper_quartile }],
    historyText: report.cohort_year + ' 中位數 ' + course.median + '（下四分位數 ' + course.lower_quartile + '，上四分位數 ' + course.upper_quartile + '）',
    sources: display.source_url ? [{ kind: 'jupas', year: report.cohort_year, url: display.source_url }] : [],
    confidence_final: true
  };
}

function nativeAnalysisResults() {
  var report = window.BAND_OUTCOME_ENGINE.calculateVisualReport(window.__OFFERPILOT_ANALYSIS_DATA);
  var rows = report.courses.map(function (item) { return nativeAnalysisRow(item, report); });
  var rowOf = function (item) { return rows[report.courses.indexOf(item)]; };
  var snapshot = window.__OFFERPILOT_SNAPSHOT || {};
  var context = window.__OFFERPILOT_CONTEXT || {};
  return {
    rows: rows,
    summary: {
      channels: [{ key: 'JUPAS' }],
      grades: Object.keys(report.scores).map(function (subject) {
        return { label: OfferPilotApp.subjectLabel(subject), grade: OfferPilotApp.levelLabel(report.scores[subject]) };
      }),
      metrics: [
        { label: '最佳五科', display: String(report.best5.total) },
        { label: '符合資格課程', display: report.courses.filter(function (item) { return item.eligible; }).length + ' / ' + report.courses.length },
        { label: 'Band A 建議', display: String(report.bandA.length) }
      ],
      profileText: '最佳五科：' + report.best5.subjects.map(function (subject) { return OfferPilotApp.subjectLabel(subject); }).join('、'),
      snapshotText: '鎖定快照 ' + (snapshot.snapshot_id || ''),
      academicYear: context.academic_year || ''
    },
    bandA: {
      recommendations: report.bandA.map(function (item) {
        return {
          row: rowOf(item),
          label: item.band.label,
          reasons: [item.band.reason + '（' + item.score + ' / ' + item.course[item.band.above] + '）'],
          referenceEntries: [],
          benchmark: { value: item.course.median, inferred: false }
        };
      }),
      assumptions: ['以鎖定快照的成績及 ' + report.cohort_year + ' 年收生分數計算。']
    },
    bandB: {
      slots: report.bandB.map(function (item, index) {
        return {
          row: rowOf(item),
          position: String(report.bandA.length + index + 1),
          reason: item.band ? item.band.reason : '計分低於去年下四分位數，作後備選擇',
          candidate: {
            comparison: {
              calculatedScore: item.score,
              officialMedian: item.course.median,
              cohortYear: report.cohort_year,
              formulaYear: report.formula_year,
              scoreBasis: 'best5',
              source: {},
              formulaSource: {}
            }
          }
        };
      }),
      directionSelectionRequired: false,
      status_text: report.bandB.length ? '' : '未有合適的 Band B 課程。'
    },
    preferenceNotices: []
  };
}
