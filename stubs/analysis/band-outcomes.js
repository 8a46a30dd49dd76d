// Stub release script /band-outcomes.js: the analysis of the locked snapshot's scores against the
// dataset's courses: each course's entry requirements and score, its band, Band A and Band B.
window.BAND_OUTCOME_ENGINE = {
  // The best N subjects (citizenship never counts), each level times the course's weight (1 if none).
  score: function (course, scores) {
    return Object.keys(scores).filter(function (key) { return key !== 'citizenship'; })
      .map(function (key) { return scores[key] * (course.weights[key] || 1); })
      .sort(function (a, b) { return b - a; })
      .slice(0, course.best_of)
      .reduce(function (sum, value) { return sum + value; }, 0);
  },
  calculateVisualReport: function (data) {
    var engine = this;
    var rules = window.BAND_OUTCOMES_DATA;
    var snapshot = window.__OFFERPILOT_SNAPSHOT || {};
    var scores = (snapshot.effective_profile || snapshot.profile || {}).scores || {};
    var courses = data.courses.map(function (course) {
      var score = OfferPilotApp.round1(engine.score(course, scores));
      var checks = Object.keys(course.minimum).map(function (subject) {
        var level = scores[subject] || 0;
        return { subject: subject, required: course.minimum[subject], level: level, met: level >= course.minimum[subject] };
      });
      var eligible = checks.every(function (check) { return check.met; });
      var band = eligible ? rules.bands.filter(function (item) { return score >= course[item.above]; })[0] : null;
      return { course: course, score: score, checks: checks, eligible: eligible, band: band || null, margin: OfferPilotApp.round1(score - course.median) };
    });
    // Band A: the most competitive courses the scores reach; Band B: the eligible rest, surest first.
    var banded = courses.filter(function (item) { return item.band; })
      .sort(function (a, b) { return b.course.median - a.course.median; });
    var bandA = banded.slice(0, rules.bandA);
    var bandB = courses.filter(function (item) { return item.eligible && bandA.indexOf(item) < 0; })
      .sort(function (a, b) { return b.margin - a.margin; }).slice(0, rules.bandB);
    var best = Object.keys(scores).filter(function (key) { return key !== 'citizenship'; })
      .sort(function (a, b) { return scores[b] - scores[a]; }).slice(0, 5);
    return {
      admission_cycle: data.admission_cycle,
      cohort_year: data.cohort_year,
      formula_year: data.formula_year,
      scores: scores,
      best5: { total: best.reduce(function (sum, key) { return sum + scores[key]; }, 0), subjects: best },
      courses: courses,
      bandA: bandA,
      bandB: bandB
    };
  }
};
