/*
 * Stands in for the release's score simulation engine, served by stubs/StubServer.kt as
 * /score-simulation-engine.js after /course-catalogue-data.js (COURSE_CATALOGUE_DATA): OfferPilotSimulationEngine.advise
 * ({baseline, mock_scores, targets}) works out each JUPAS target's row from the mock levels
 * (0 = U ... 7 = 5**) and the stub's course table: the minimum levels checked, a plan raising the
 * levels short of them and then, while the course score stays under last year's median, the level
 * that adds most, the median as reference, and the course's JUPAS page as source.
 */
(function () {
  var label = function (subject) { return OfferPilotApp.subjectLabel(subject); };
  var round = function (value) { return Math.round(value * 100) / 100; };

  // The best N weighted levels; citizenship is graded pass/fail and never counts.
  function score(course, levels) {
    return Object.keys(levels).filter(function (subject) { return subject !== 'citizenship'; })
      .map(function (subject) { return levels[subject] * (course.weights[subject] || 1); })
      .sort(function (a, b) { return b - a; })
      .slice(0, course.best_of)
      .reduce(function (sum, value) { return sum + value; }, 0);
  }

  function row(key, mock) {
    var courses = window.COURSE_CATALOGUE_DATA.courses;
    var id = Object.keys(courses).filter(function (each) {
      return courses[each].institution + ':' + courses[each].code === key;
    })[0];
    var course = courses[id];
    var url = course ? 'https://www.jupas.edu.hk/en/programme/' + course.institution.toLowerCase() + '/' + course.code + '/' : '';
    if (!course) {
      return { target: { key: key }, academic: { status: 'unknown', checks: [] },
        plan: { status: 'unavailable', reason: '課程資料尚待核實。' }, reference: { available: false }, current: {} };
    }
    var minimum = course.minimum;
    var checks = Object.keys(minimum).map(function (subject) {
      var met = (mock[subject] || 0) >= minimum[subject];
      return { status: met ? 'met' : 'unmet', note: label(subject) + ' 須達第 ' + minimum[subject] + ' 級' };
    });
    var gaps = Object.keys(minimum).filter(function (subject) { return (mock[subject] || 0) < minimum[subject]; });
    var plan = {};
    Object.keys(mock).forEach(function (subject) { plan[subject] = mock[subject]; });
    gaps.forEach(function (subject) { plan[subject] = minimum[subject]; });
    var raised = false;
    while (score(course, plan) < course.median) {
      var best = null;
      var gain = 0;
      Object.keys(plan).forEach(function (subject) {
        if (plan[subject] >= 7) return;
        var next = {};
        Object.keys(plan).forEach(function (other) { next[other] = plan[other]; });
        next[subject] += 1;
        var added = score(course, next) - score(course, plan);
        if (added > gain) { gain = added; best = subject; }
      });
      if (best === null) break;
      plan[best] += 1;
      raised = true;
    }
    var improvements = Object.keys(plan).filter(function (subject) { return plan[subject] > (mock[subject] || 0); })
      .map(function (subject) {
        var from = mock[subject] || 0;
        return { label: label(subject), subject: subject, from: from, to: plan[subject], steps: plan[subject] - from };
      });
    var steps = improvements.reduce(function (sum, item) { return sum + item.steps; }, 0);
    var reached = score(course, plan) >= course.median;
    var maintain = Object.keys(mock).filter(function (subject) {
      return subject !== 'citizenship' && plan[subject] === mock[subject];
    }).map(function (subject) { return { label: label(subject), subject: subject, from: mock[subject] }; });
    var current = score(course, mock);
    return {
      target: { key: key },
      academic: {
        status: gaps.length ? 'unmet' : 'clear',
        checks: checks,
        gaps: gaps.map(function (subject) { return label(subject) + ' 未達最低要求'; })
      },
      plan: {
        status: !reached ? 'unavailable' : steps === 0 ? 'met' : 'suggested',
        improvements: reached ? improvements : [],
        maintain: reached && steps > 0 ? maintain : [],
        // Raising only the levels short of a minimum is the least there is; a greedy climb to the
        // median is not proven least.
        minimum_proven: !raised,
        steps_total: steps,
        reason: reached ? '' : '即使各科提升至最高等級，仍未達參考分數。'
      },
      reference: {
        available: true, label: '2026 年中位數', value: course.median, formula_year: '2027', year: '2026', source_url: url
      },
      current: { score: round(current), formula_year: '2027', historical_score: round(current) },
      sources: [{ kind: 'programme', year: '2027', url: url }]
    };
  }

  window.OfferPilotSimulationEngine = {
    advise: function (input) {
      var mock = input.mock_scores || {};
      return { results: (input.targets || []).map(function (key) { return row(key, mock); }) };
    }
  };
})();
