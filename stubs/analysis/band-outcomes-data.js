// Stub release script /band-outcomes-data.js: the bands a course's score falls in against last
// year's admission scores, strongest first, and how many choices Band A and Band B hold.
window.BAND_OUTCOMES_DATA = {
  bands: [
    { key: 'safe', label: '保', above: 'upper_quartile', reason: '計分不低於去年上四分位數' },
    { key: 'match', label: '穩', above: 'median', reason: '計分不低於去年中位數' },
    { key: 'reach', label: '衝', above: 'lower_quartile', reason: '計分不低於去年下四分位數' }
  ],
  bandA: 3,
  bandB: 3
};
