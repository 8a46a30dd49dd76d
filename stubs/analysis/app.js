// Stub release script /app.js: what every page of the release shares, the cycle the page was
// opened for, the DSE subjects' names and how a level is written.
window.OfferPilotApp = {
  cycle: (String(window.location && window.location.search).match(/admission_cycle=([0-9_]+)/) || [])[1] || '',
  subjects: {
    chinese: '中國語文', english: '英國語文', math: '數學', math_m1: '數學延伸部分單元一', math_m2: '數學延伸部分單元二',
    citizenship: '公民與社會發展', physics: '物理', chemistry: '化學', biology: '生物', economics: '經濟',
    ict: '資訊及通訊科技', history: '歷史', chinese_history: '中國歷史', geography: '地理',
    bafs: '企業、會計與財務概論', visual_arts: '視覺藝術'
  },
  subjectLabel: function (key) { return this.subjects[key] || key; },
  levelLabel: function (level) { return level === 7 ? '5**' : level === 6 ? '5*' : String(level); },
  round1: function (value) { return Math.round(value * 10) / 10; }
};
